/*
 * Lets the user edit a caller-supplied set of URLs in a dialog. The list starts from the set, Add
 * and Edit open a nested entry dialog that writes straight into the list, and Remove deletes the
 * selection. The caller's set changes only when OK is pressed: it is then cleared and refilled
 * from the list, while cancelling leaves it as it was. Button enablement tracks the list
 * selection.
 */
package net.teldefen.ui.book;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddGatewayPanel extends Dialog {

	private static final int DEFAULT_URL_WIDTH = 300;
	private List urlList;
	/**
	 * Owned by the caller and rewritten in place on OK; it must not be null, since
	 * createDialogArea iterates it.
	 */
	private Set<String> addedUrls = null;
	
	protected AddGatewayPanel(Shell parentShell, Set<String> addedUrls) {
		super(parentShell);
		this.addedUrls = addedUrls;
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
	
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		
		urlList = new List(container, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE | SWT.H_SCROLL);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = DEFAULT_URL_WIDTH;
		urlList.setLayoutData(gd);
		
		// The list starts in the set's iteration order.
		for (String url : addedUrls) {
		    urlList.add(url);
		}
		
		Composite buttonContainer = new Composite(container, SWT.NONE);
		buttonContainer.setLayout(new GridLayout(1, false));
		buttonContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
		final Button addButton = new Button(buttonContainer, SWT.NONE);
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addButton.setText("Add");
		
		
		final Button editButton = new Button(buttonContainer, SWT.NONE);
		editButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		editButton.setText("Edit");
		// Edit and Remove start disabled because nothing is selected yet.
		editButton.setEnabled(false);
		
		final Button removeButton = new Button(buttonContainer, SWT.NONE);
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		removeButton.setText("Remove");
		removeButton.setEnabled(false);
		

		// ADD
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openUrlEntryDialog(-1);
			}
		});
		
		// EDIT
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the selected index, which the entry dialog treats as the item to replace.
				openUrlEntryDialog(urlList.getSelectionIndex());
			}
		});
		
		// REMOVE
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				urlList.remove(urlList.getSelectionIndices());
				// nothing is selected any more
				addButton.setEnabled(true);
				editButton.setEnabled(false);
				removeButton.setEnabled(false);
			}
		});
		
		// List selection
		urlList.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Example: one selected item enables Edit and Remove and disables Add, more than
				// one leaves only Remove, and none leaves only Add.
				if (urlList.getSelectionCount() == 0) {
					addButton.setEnabled(true);
					editButton.setEnabled(false);
					removeButton.setEnabled(false);
				}
				if (urlList.getSelectionCount() == 1) {
					addButton.setEnabled(false);
					editButton.setEnabled(true);
					removeButton.setEnabled(true);
				} else if (urlList.getSelectionCount() > 1) {
					addButton.setEnabled(false);
					editButton.setEnabled(false);
					removeButton.setEnabled(true);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		return parent;
	}
	
	/**
	 * -1 asks the entry dialog to append a new URL; any other value is the list index it replaces.
	 */
	private void openUrlEntryDialog(int index) {
		final UrlEntryDialog urlEntryDialog = new UrlEntryDialog(getShell(), index);
		urlEntryDialog.open();
	}
	
	@Override
	protected void okPressed() {

		// Reads the list before super.okPressed closes the dialog and disposes its widgets;
		// clearing first lets removed URLs drop out of the caller's set.
		addedUrls.clear();
		for (String url : urlList.getItems()) {
			addedUrls.add(url);
		}
		super.okPressed();
	}


	/**
	 * Inner, so it reads and changes the outer dialog's list and reads the caller's set directly.
	 */
	private class UrlEntryDialog extends Dialog {

		private final int index;
		private Text urlText;
		
		protected UrlEntryDialog(Shell parentShell, int index) {
			super(parentShell);
			this.index = index;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayout(new GridLayout(1, false));
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			urlText = new Text(container, SWT.BORDER);

			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.widthHint = DEFAULT_URL_WIDTH;
			urlText.setLayoutData(gd);
			
			// For an edit, starts from the current text of that item.
			if (index > -1) {
	            urlText.setText(urlList.getItem(index));
	        }
			return parent;
		}
		
		@Override
		protected void okPressed() {
			
			// Duplicates are checked against both the caller's set as it stood when the panel
			// opened and the current list. A URL removed in this session therefore still counts as
			// taken: remove a, then add a, and the entry dialog stays open.
			Set<String> existing = new HashSet<String>();
			existing.addAll(addedUrls);
			
			for (int i = 0, size = urlList.getItems().length; i < size; i++) {
				existing.add(urlList.getItem(i));
			}
		
			// Surrounding spaces are dropped before both the duplicate check and storage.
			String text = urlText.getText().trim();
			// On a duplicate the dialog stays open without a message. An edit that keeps its text is
			// not a duplicate of itself.
			if (!existing.contains(text) || (index > -1 && text.equals(urlList.getItem(index)))) {
				// An edit replaces the item at its index; a new URL goes to the end of the list.
				if (index > -1) {
					urlList.setItem(index, text);
					super.okPressed();
				}
				else {
					urlList.add(text);
					super.okPressed();
				}
			}
		}
	}
	
}
