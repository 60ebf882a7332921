/*
 * Shows a preference page where the user edits the bot's starting probabilities and target blotter
 * size in text fields backed by the plugin's preference store. createContents builds the fields
 * and fills them from the current values, performDefaults refills them from the registered
 * defaults, and performOk parses every field and writes the values back only if all of them parse.
 * Numbers travel as text: a stored double is shown in its Java string form and parsed back when
 * the user presses OK.
 */
package net.teldefen.ui.prefs;

import com.cloudsoftcorp.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.teldefen.ui.TeldeFenPluginActivator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TeldeFenPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private static final Logger LOG = Loggers.getLogger(TeldeFenPreferencePage.class);
    
    public final static String ID = TeldeFenPreferencePage.class.getCanonicalName();

    public final static boolean ENABLE_DOB = false;
    
    private Button entireBookRadio;
    private Button cappedDepthRadio;
    private Text maxDepthText;
    
    private Text botCancelAllChanceText;
    private Text botCancelSingleChanceText;
    private Text botTradeChanceText;
    private Text botOrderInSpreadText;
    private Text botInverseChanceText;

    private Text botTargetBlotterSizeText;
    
    /**
     * Binds the page to the plugin's own store, the same one PreferenceInitializer fills, so
     * getDefaultDouble and getDefaultInt see the defaults registered there.
     */
    public TeldeFenPreferencePage() {
        setPreferenceStore(TeldeFenPluginActivator.getDefault().getPreferenceStore());
    }
    
    public void init(IWorkbench workbench) {
    }
    
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        
        Group botGroup = new Group(container, SWT.SHADOW_IN);
        botGroup.setText("Bot starting parameters");
        botGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        botGroup.setLayout(new GridLayout(2, false));
        
        // This one GridData with a 60-pixel width hint is set on every numeric text field, so they
        // line up at the same width in the group's second column.
        GridData numericTextLayoutData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1); numericTextLayoutData.widthHint = 60;
        Label botCancelAllChanceLabel = new Label(botGroup, SWT.NONE);
        botCancelAllChanceLabel.setText("Probability of cancel (all segments):");
        botCancelAllChanceText = new Text(botGroup, SWT.BORDER|SWT.RIGHT);
        botCancelAllChanceText.setLayoutData(numericTextLayoutData);
        
        Label botCancelSingleChanceLabel = new Label(botGroup, SWT.NONE);
        botCancelSingleChanceLabel.setText("Probability of cancel (single segment):");
        botCancelSingleChanceText = new Text(botGroup, SWT.BORDER|SWT.RIGHT);
        botCancelSingleChanceText.setLayoutData(numericTextLayoutData);
        
        Label tradeChanceLabel = new Label(botGroup, SWT.NONE);
        tradeChanceLabel.setText("Trade chance:");
        botTradeChanceText = new Text(botGroup, SWT.BORDER|SWT.RIGHT);
        botTradeChanceText.setLayoutData(numericTextLayoutData);
        
        Label botOrderInSpreadLabel = new Label(botGroup, SWT.NONE);
        botOrderInSpreadLabel.setText("Order in spread:");
        botOrderInSpreadText = new Text(botGroup, SWT.BORDER|SWT.RIGHT);
        botOrderInSpreadText.setLayoutData(numericTextLayoutData);
        
        Label botInverseChanceLabel = new Label(botGroup, SWT.NONE);
        botInverseChanceLabel.setText("Inverse chance:");
        botInverseChanceText = new Text(botGroup, SWT.BORDER|SWT.RIGHT);
        botInverseChanceText.setLayoutData(numericTextLayoutData);
        
        Label targetBlotterSizeLabel = new Label(botGroup, SWT.NONE);
        targetBlotterSizeLabel.setText("Target blotter size (approx):");
        botTargetBlotterSizeText = new Text(botGroup, SWT.BORDER|SWT.RIGHT);
        botTargetBlotterSizeText.setLayoutData(numericTextLayoutData);
        
        // Must run after all the text fields exist, since populateControls writes into each of
        // them.
        populateControls(false);
        
        return container;
    }
    
    @Override
    public boolean performOk() {
        // The base result is ignored; the page's outcome depends only on the parsing below.
        super.performOk();
        
        // All six fields are parsed before anything is stored, so a single bad entry leaves every
        // stored value unchanged.
        try {
            double cancelAllChance = parseDouble(botCancelAllChanceText.getText());
            double cancelSingleChance = parseDouble(botCancelSingleChanceText.getText());
            double tradeChance = parseDouble(botTradeChanceText.getText());
            double orderInSpread = parseDouble(botOrderInSpreadText.getText());
            double inverseChance = parseDouble(botInverseChanceText.getText());
            int blotterSize = parseInt(botTargetBlotterSizeText.getText());
    
            getPreferenceStore().setValue(PreferenceInitializer.BOT_CANCEL_ALL_IN_ALL_SEGMENTS_PROB, cancelAllChance);
            getPreferenceStore().setValue(PreferenceInitializer.BOT_CANCEL_ALL_IN_SINGLE_SEGMENT_PROB, cancelSingleChance);
            getPreferenceStore().setValue(PreferenceInitializer.BOT_TRADE_PROB, tradeChance);
            getPreferenceStore().setValue(PreferenceInitializer.BOT_ORDER_IN_SPREAD_PROB, orderInSpread);
            getPreferenceStore().setValue(PreferenceInitializer.BOT_INVERSE_PROB, inverseChance);
            getPreferenceStore().setValue(PreferenceInitializer.BOT_TARGET_BLOTTER_SIZE, blotterSize);
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Invalid value updating TeldeFen: "+e, e);
            MessageDialog.openError(getShell(), "Invalid Values for TeldeFen Settings", ""+e);
            return false;
        }
    }
    
    @Override
    protected void performDefaults() {
        super.performDefaults();
        // Only the controls change here; the store receives the default values only if the user
        // then presses OK.
        populateControls(true);
    }
    
    /**
     * useDefaults chooses between registered defaults and current values through getDouble and
     * getInt; a double such as 0.2 renders as "0.2", which parseDouble reads back to the same
     * value.
     */
    private void populateControls(boolean useDefaults) {
        botCancelAllChanceText.setText("" + getDouble(useDefaults, PreferenceInitializer.BOT_CANCEL_ALL_IN_ALL_SEGMENTS_PROB));
        botCancelSingleChanceText.setText("" + getDouble(useDefaults, PreferenceInitializer.BOT_CANCEL_ALL_IN_SINGLE_SEGMENT_PROB));
        botTradeChanceText.setText("" + getDouble(useDefaults, PreferenceInitializer.BOT_TRADE_PROB));
        botOrderInSpreadText.setText("" + getDouble(useDefaults, PreferenceInitializer.BOT_ORDER_IN_SPREAD_PROB));
        botInverseChanceText.setText("" + getDouble(useDefaults, PreferenceInitializer.BOT_INVERSE_PROB));
        botTargetBlotterSizeText.setText("" + getInt(useDefaults, PreferenceInitializer.BOT_TARGET_BLOTTER_SIZE));
    }
    
    /**
     * Integer.parseInt accepts no surrounding whitespace and no decimal point, so " 20" or "20.0"
     * fail here, show an error dialog and rethrow to performOk.
     */
    private int parseInt(String text) throws Exception {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            MessageDialog.openError(getShell(), "Invalid Numeric Value", "'"+text+"' is not a valid value");
            throw e;
        }
    }

    /**
     * Double.parseDouble trims surrounding whitespace, so " 0.3 " parses to 0.3, while an empty
     * field throws and takes the same dialog-then-rethrow path.
     */
    private double parseDouble(String text) throws Exception {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            MessageDialog.openError(getShell(), "Invalid Numeric Value", "'"+text+"' is not a valid value");
            throw e;
        }
    }

    /**
     * With useDefault false this returns the stored value, which the store falls back to the
     * registered default for when none was saved.
     */
    private int getInt(boolean useDefault, String key) {
        return ((useDefault) ? getPreferenceStore().getDefaultInt(key) : getPreferenceStore().getInt(key));
    }
    
    /**
     * Same choice as getInt, used for the five probability fields.
     */
    private double getDouble(boolean useDefault, String key) {
        return ((useDefault) ? getPreferenceStore().getDefaultDouble(key) : getPreferenceStore().getDouble(key));
    }
}
