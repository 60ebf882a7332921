/*
 * Shows live order books in a console view: a table with one row per stock and, for the stock
 * picked in it, bid and ask depth tables. A ConnectionManager picks a gateway URL, either from the
 * view menu or from the first workrate report that carries a "URL" property, and schedules
 * pollOrderBooks on a single-thread executor. Each poll fetches the gateway's "/orderbooks"
 * resource, reads a filtered serialized list of OrderBookUpdate, and then, in the display thread,
 * shows the book panel and passes each update to onBookUpdate. onBookUpdate rebuilds the stock's
 * ToBEntry from its previous one and stores the update; when the stock is the selected one, it
 * queues a coalesced depth refresh. DepthBookTable compares each new list of entries with the
 * previous list, adds up volume per price level and highlights the levels that changed.
 */
package net.teldefen.ui.book;

import com.cloudsoftcorp.monterey.control.controltool.CdmControlClientAspects;
import com.cloudsoftcorp.monterey.control.controltool.ControlClientSession;
import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateReport;
import com.cloudsoftcorp.monterey.control.workrate.basic.MachineLoadReport;
import com.cloudsoftcorp.monterey.control.workrate.basic.PropertiesWorkrateItem;
import com.cloudsoftcorp.monterey.management.swt.CloudsoftColorRegistry;
import com.cloudsoftcorp.monterey.management.swt.ManagementConsoleGui;
import com.cloudsoftcorp.monterey.management.swt.nodes.menu.CloudsoftMenuContributionsToEclipse;
import com.cloudsoftcorp.monterey.network.api.MetricSupport;
import com.cloudsoftcorp.monterey.network.control.api.Dmn1ActivityInfo;
import com.cloudsoftcorp.monterey.node.api.NodeId;
import com.cloudsoftcorp.util.CloudsoftColor;
import com.cloudsoftcorp.util.Loggers;
import com.cloudsoftcorp.util.StringUtils;
import com.cloudsoftcorp.util.collections.CollectionsUtils;
import com.cloudsoftcorp.utils.eclipse.swt.DisplayAsync;
import com.cloudsoftcorp.utils.eclipse.swt.DisplayHelpers;
import com.cloudsoftcorp.utils.eclipse.swt.LatticeData;
import com.cloudsoftcorp.utils.eclipse.swt.LatticeLayout;
import com.cloudsoftcorp.utils.eclipse.swt.Sashes;
import com.cloudsoftcorp.utils.eclipse.swt.SortableTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.response.OrderBookUpdate;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

/**
 * Custom Order Book table
 */
public class OrderBookTopAndDepthTableView extends ViewPart {

    public static final String ID_VIEW = "net.teldefen.ui.book.TopAndDepthView";

    /** Time in ms before the trend icon disappears; -1 means never expire */
    public static long TREND_IMAGE_TIMEOUT = 10*1000;
    /** Period for polling gateway for new updates */
    public static int POLLING_PERIOD_MILLISECONDS = 333;

    private static final Logger LOG = Loggers.getLogger(OrderBookTopAndDepthTableView.class);

    // formatting preferences
    private static final String TIME_FORMAT_PREFERRED = "HH:mm:ss";
    /**
     * Formats each entry's update time on a 24-hour clock, so 2:05:09 in the afternoon shows as
     * "14:05:09".
     */
    private static final SimpleDateFormat preferredTimeFormatter = new SimpleDateFormat(TIME_FORMAT_PREFERRED);
    /**
     * Prices always get two decimals: 12.5 becomes "12.50" and 3.456 becomes "3.46".
     */
    private static final NumberFormat doubleTwoPrec = new DecimalFormat("0.00");
    /**
     * Volumes and order counts have no decimals and are grouped in threes, so 1234567 becomes
     * "1,234,567" with the default locale's separator.
     */
    private static final NumberFormat volPrec = new DecimalFormat("#,##0");

    /** The only classes read from a gateway's answer: a list of order book updates */
    private static final ObjectInputFilter BOOKS_FILTER = ObjectInputFilter.Config.createFilter(
            "java.util.ArrayList;java.lang.Object;net.teldefen.data.**;!*");

    // images
    private static Image upArrow = null, downArrow = null;

    /**
     * Static, so a failed depth sort is logged once for every table in the process, not once per
     * table.
     */
    private static boolean shownError = false;

    // GUI
    private Composite container;
    /**
     * Holds one of two children on top: unconnectedPanel, or bookPanel. Each successful poll
     * switches to bookPanel, and the Disconnect action switches back.
     */
    private StackLayout stackLayout;
    private Composite unconnectedPanel;
    private Composite bookPanel;
    private SortableTable topBookTable = null;
    private DepthBookTable depthBookTableBuy = null;
    private DepthBookTable depthBookTableSell = null;
    /**
     * Written by the top table's selection listener. Read by onBookUpdate and updateDepthTableNow.
     * Null means no stock is picked, and the depth tables are then cleared.
     */
    private String selectedStock = null;
    
    /** Last order book update seen for each stock */
    private final Map<String,OrderBookUpdate> lastBookUpdate = new HashMap<String,OrderBookUpdate>();
    /**
     * One client serves every poll of every gateway. Its connection manager is shut down in
     * dispose.
     */
    private final DefaultHttpClient httpClient = new DefaultHttpClient();
    /**
     * A single thread, so two polls never run at once even after a reconnect schedules a new task.
     */
    private final ScheduledExecutorService pollingExecutor = Executors.newScheduledThreadPool(1);
    /**
     * True from the moment a depth refresh is queued until that refresh starts, so a burst of
     * updates yields one refresh.
     */
    private final AtomicBoolean depthTableNeedsUpdating = new AtomicBoolean(false);
    private final ConnectionManager connectionManager = new ConnectionManager();

    /**
     * Main body of the part.
     */
    @Override	
    public void createPartControl(Composite parent) {
        // The container stacks both panels, and only the stack's top control is visible.
        container = new Composite(parent, SWT.NONE);
        stackLayout = new StackLayout();
        container.setLayout(stackLayout);
        
        // Both panels are built up front, so switching between them later only changes topControl
        // and calls layout.
        unconnectedPanel = createUnconnectedPanel(container);
        bookPanel = createBookPanel(container);
        
        // Starts on the placeholder, because nothing is polled until a gateway is chosen.
        stackLayout.topControl = unconnectedPanel;
        
        // The menu is filled before start(), so its actions exist before any workrate report can
        // trigger an automatic connect.
        connectionManager.populateMenu(getViewSite().getActionBars().getMenuManager());
        connectionManager.start();
    }

    @Override
    public void setFocus() {
        // Sends focus to whichever panel is currently visible.
        stackLayout.topControl.setFocus();
    }
    
    @Override
    public void dispose() {
        // shutdowns polling executor, closes the gateway connections and stops listening for management aspects
        pollingExecutor.shutdownNow();
        // Closes the HTTP connections held by the shared client once polling has been told to
        // stop.
        httpClient.getConnectionManager().shutdown();
        // Removes the workrate listener and cancels any scheduled poll.
        connectionManager.dispose();

        // dispose of images held; cleared so a reopened view creates them again
        if (downArrow != null) {
            downArrow.dispose();
            downArrow = null;
        }
        if (upArrow != null) {
            upArrow.dispose();
            upArrow = null;
        }
        
        super.dispose();
    }
    
    /**
     * Builds the placeholder shown while no gateway is connected: a bold title above a line of
     * instructions.
     */
    private Composite createUnconnectedPanel(Composite parent) {
        Composite panel = new Composite(parent, SWT.BORDER);
        panel.setLayout(new GridLayout(1, false));

        Label titleLabel = new Label(panel, SWT.NONE);
        // getBoldFont creates a new Font that SWT will not free by itself. The dispose listener
        // below frees it when the label goes.
        final Font boldFont = getBoldFont(titleLabel.getFont());
        titleLabel.setFont(boldFont);
        titleLabel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                boldFont.dispose();
            }
        });

        titleLabel.setText("Not Connected");
        titleLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

        Label descriptionLabel = new Label(panel, SWT.WRAP);
        descriptionLabel.setText("Please select an available EZ-Brokerage gateway from the view menu.");
        descriptionLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        
        return panel;
    }

    /**
     * Builds the connected layout: a sash form holding the top-of-book group on one side and the
     * depth group on the other.
     */
    private Composite createBookPanel(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        // Five-unit spacers around the sash form in the lattice sizes arrays.
        double border = 5;
        final double sizes[][] = new double[][] {
                {border,-1,border}, // columns
                {border,-1,border}  // rows
        };
        LatticeLayout llayout = new LatticeLayout(sizes); 
        panel.setLayout(llayout);
        // The two groups added to this sash form become its two panes. The weights set below give
        // them 3 and 2 parts of the space, 60% and 40%.
        SashForm sashForm = new SashForm(panel,SWT.HORIZONTAL);
        sashForm.setLayoutData(new LatticeData("1,1"));
        
        Group topBookGroup = new Group(sashForm, SWT.FILL);
        topBookGroup.setText("Portfolio");
        final double topTable1Sizes[][] = new double[][] {
                {0,-1,0}, // columns
                {0,-2,border,-1,0}, // rows
        };
        topBookGroup.setLayout(new LatticeLayout(topTable1Sizes)); 
        // Rows of this table are ToBEntry objects keyed by stock. Text, icons and sorting are
        // delegated to the entry, and other element types fall back to the base table.
        topBookTable = new SortableTable(topBookGroup, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION) {
            @Override
            public String getColumnText(Object element, int columnIndex) {
                if (element != null && element instanceof ToBEntry)
                    return ((ToBEntry)element).getColumnText(columnIndex);
                return super.getColumnText(element, columnIndex);
            }

            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                if (element != null && element instanceof ToBEntry)
                    return ((ToBEntry)element).getColumnImage(columnIndex);
                return super.getColumnImage(element, columnIndex);
            }

            @Override
            public int compare(Object e1, Object e2, int col, int dir) {
                // The entry's comparison is multiplied by dir, so one comparison serves both sort
                // directions.
                if (e1 != null && e1 instanceof ToBEntry && e2 != null && e2 instanceof ToBEntry)
                    return ((ToBEntry)e1).compareColumn((ToBEntry)e2, col)*dir;
                return super.compare(e1, e2, col, dir);
            }
        };
        addToBColumns(topBookTable);
        topBookTable.name = "top-of-book";
        topBookTable.getViewer().getTable().setLayoutData(new LatticeData("1,3"));

        // Its title is rewritten to "Order Book (<stock>)" whenever a stock is picked.
        Group depthBookGroup = new Group(sashForm, SWT.FILL);
        depthBookGroup.setText("Order Book (no stock)");
        final double depthTableSizes[][] = new double[][] {
                {0,-1,border,-1,0}, // columns
                {0,-2,border,-1,0}, // rows
        };
        depthBookGroup.setLayout(new LatticeLayout(depthTableSizes)); 
        
        // Bid side: volume then price (swapColumns true), sorted with larger prices first
        // (isDecreasing true). With the ask table built after it, the group reads bid volume, bid
        // price, ask price, ask volume.
        depthBookTableBuy = new DepthBookTable(depthBookGroup, "Bid", true, true);
        depthBookTableBuy.getViewer().getTable().setLayoutData(new LatticeData("1,3"));
        depthBookTableBuy.name = "depth-of-book-buy";
        
        // Ask side: price then volume, sorted with smaller prices first.
        depthBookTableSell = new DepthBookTable(depthBookGroup, "Ask", false, false);
        depthBookTableSell.getViewer().getTable().setLayoutData(new LatticeData("3,3"));
        depthBookTableSell.name = "depth-of-book-sell";

        sashForm.setWeights(new int[] {3, 2});
        Sashes.updateSashOrientationAutomatically(sashForm);

        // Add listener to ToB table so when a stock is clicked the depth table updates
        topBookTable.getViewer().getTable().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Maps the clicked item back to its ToBEntry. A click that hits no row changes
                // nothing.
                Object row = topBookTable.getRowForTableItem((TableItem) e.item);
                if (row == null) return;
                
                // Column 0 holds the stock name.
                final String stock = topBookTable.getColumnText(row, 0);
                // Assigned before the null check, so a row with no name leaves selectedStock null.
                selectedStock = stock;
                if (stock == null) return;
                
                // onNewStock marks each depth table so its first refill is not highlighted, and
                // empties it. updateDepthTable then refills both tables from lastBookUpdate.
                DisplayAsync.runInDisplayThread(new Runnable() {
                    public void run() {
                        depthBookGroup.setText("Order Book ("+stock+")");
                        depthBookTableBuy.onNewStock();
                        depthBookTableSell.onNewStock();
                        updateDepthTable();
                    }
                });
            }
        });
        
        return panel;
    }
    
    /**
     * Runs on the polling thread. The request, its body and the deserialization happen here, and
     * the table changes are handed to the display thread.
     */
    private void pollOrderBooks(URI uri) throws IOException {
        InputStream content = null;
        try {
            HttpGet request = new HttpGet(uri);
            HttpResponse response = httpClient.execute(request);
            content = response.getEntity().getContent();
            // The filter is set before any object is read, because Java rejects a filter installed
            // after reading has begun.
            ObjectInputStream ois = new ObjectInputStream(content);
            ois.setObjectInputFilter(BOOKS_FILTER);
            // A class outside BOOKS_FILTER makes readObject throw InvalidClassException. That is
            // an IOException, so the polling task in connect disconnects from this gateway.
            final Object booksObject = ois.readObject();
            ois.close();
            // SWT widgets may only be changed in the display thread, so the whole list is applied
            // there in one runnable.
            DisplayHelpers.executeDisplay(new Runnable() {
                @Override
                public void run() {
                    // Drops a result that arrives after Disconnect, so a late poll cannot bring
                    // the book panel back.
                    if (!connectionManager.isConnected()) return;
                    // Every successful poll shows the book panel. The first one replaces the
                    // placeholder, and later ones find it already on top.
                    stackLayout.topControl = bookPanel;
                    container.layout(true);
                    @SuppressWarnings("unchecked")
                    List<OrderBookUpdate> updates = (List<OrderBookUpdate>) booksObject;
                    for (OrderBookUpdate update : updates) {
                        onBookUpdate(update);
                    }
                }
            });
        } catch (ClassNotFoundException e) {
            // A missing class is logged and the connection kept. Other IOExceptions go to the
            // caller, which disconnects.
            LOG.log(Level.SEVERE, "Problem polling for order-books", e);
        } finally {
            // releases the connection, also when the answer could not be read
            if (content != null) content.close();
        }
    }
    
    /**
     * Runs in the display thread once per update in a polled list.
     */
    private void onBookUpdate(OrderBookUpdate orderBookUpdate) {
        String stock = orderBookUpdate.getStock();
        // Passes the stock's current row, or null on its first update, so the new entry carries
        // over volume, last trade, high, low and trend.
        topBookTable.updateRow(stock, new ToBEntry(orderBookUpdate, (ToBEntry) topBookTable.getElements().get(stock)));
        // Keeps only the newest update per stock. The depth tables are always rebuilt from this
        // map.
        lastBookUpdate.put(stock, orderBookUpdate);
        // Updates for other stocks change only their top row.
        if (stock.equals(selectedStock)) {
            updateDepthTable();
        }
    }
    
    private void updateDepthTable() {
        // Only the caller that flips the flag from false to true schedules a run. Ten updates for
        // the selected stock in one poll therefore cause one refresh, 50 ms later.
        if (depthTableNeedsUpdating.compareAndSet(false, true)) {
            DisplayAsync.runInDisplayThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    // The flag is reset before refreshing, so an update that arrives during the
                    // refresh schedules a new one instead of being lost.
                    depthTableNeedsUpdating.set(false);
                    updateDepthTableNow();
                }
            }, 50);
        }
    }
    
    /**
     * Run in the display thread
     */
    private void updateDepthTableNow() {
        // Runs in the display thread. It catches every exception, so a bad update is logged and
        // cannot break the display runnable.
        try {
            // With no stock selected, or no update yet for the selected stock, both depth tables
            // are emptied.
            if (selectedStock == null) {
                depthBookTableBuy.clear();
                depthBookTableSell.clear();
                return;
            }

            OrderBookUpdate update = lastBookUpdate.get(selectedStock);
            if (update == null) {
                depthBookTableBuy.clear();
                depthBookTableSell.clear();
                return;
            }
            
            // Each table compares the new entries with its previous ones and is then refreshed at
            // the current time.
            depthBookTableBuy.update(update.getDepthOfBook(OrderType.BUY));
            depthBookTableBuy.doRefreshNowIfNeeded(System.currentTimeMillis());

            depthBookTableSell.update(update.getDepthOfBook(OrderType.SELL));
            depthBookTableSell.doRefreshNowIfNeeded(System.currentTimeMillis());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "problem updating depth of book table", e);
        }
    }
    
    /**
     * A name without a leading slash is looked up next to this class first, under
     * net/teldefen/ui/book/icons. After that it is looked up at the root of the context class
     * loader. Returns null when neither has it.
     */
    private static InputStream findResourceAsStream(String name) {
        InputStream in = OrderBookTopAndDepthTableView.class.getResourceAsStream(name);
        if (in == null)
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        return in;
    }
    
    /**
     * Loaded once and cached in a static field. If the GIF is missing or fails to load, an 8-pixel
     * blue swatch (RGB 32,32,208) stands in for it.
     */
    private Image getUpArrowIcon() {
        if (upArrow != null) return upArrow;
        CloudsoftColor colour = CloudsoftColor.rgb(32,32,208);
        try {
            InputStream arrowR = findResourceAsStream("icons/up.gif");
            if (arrowR==null) {
                LOG.log(Level.WARNING, "unable to create up arrow; no resource found");
                upArrow = ManagementConsoleGui.getInstance().getColorRegistry().getSwtSwab(
                        getSite().getShell().getDisplay(), colour, 8);
                return upArrow;
            }
            // The image is decoded from the stream, and the stream is closed once decoding is
            // done.
            upArrow = new Image(Display.getDefault(), arrowR);
            arrowR.close();
            return upArrow;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "unable to create arrow", e);
            // The exception fallback uses a new colour registry, while the missing-resource case
            // uses the console's registry.
            upArrow = new CloudsoftColorRegistry().getSwtSwab(
                    getSite().getShell().getDisplay(), colour, 8);
            return upArrow;
        }
    }

    /**
     * Same caching and fallback as the up arrow, with a red swatch (RGB 192,32,32).
     */
    private Image getDownArrowIcon() {
        if (downArrow != null) return downArrow;
        CloudsoftColor colour = CloudsoftColor.rgb(192,32,32);
        try {
            InputStream arrowR = findResourceAsStream("icons/down.gif");
            if (arrowR==null) {
                LOG.log(Level.WARNING, "unable to create down arrow; no resource found");
                downArrow = ManagementConsoleGui.getInstance().getColorRegistry().getSwtSwab(
                        getSite().getShell().getDisplay(), colour, 8);
                return downArrow;
            }
            downArrow = new Image(Display.getDefault(), arrowR);
            arrowR.close();
            return downArrow;
        }
        catch (Exception e) {
            LOG.log(Level.WARNING, "unable to create arrow", e);
            downArrow = new CloudsoftColorRegistry().getSwtSwab(
                    getSite().getShell().getDisplay(), colour, 8);
            return downArrow;
        }
    }

    /**
     * The order of the columns must match the indices 0 to 8 in ToBEntry.getColumnText and
     * compareColumn. Widths are in pixels.
     */
    private void addToBColumns(SortableTable table) {
        table.addColumn("Stock", 60, SWT.LEFT);
        table.addColumn("Bid", 60, SWT.RIGHT);
        table.addColumn("Ask", 60, SWT.RIGHT);
        table.addColumn("Last", 75, SWT.RIGHT);
        table.addColumn("High", 60, SWT.RIGHT);
        table.addColumn("Low", 60, SWT.RIGHT);
        table.addColumn("Volume", 60, SWT.RIGHT);
        table.addColumn("Update", 80, SWT.RIGHT);
        table.addColumn("Count", 60, SWT.RIGHT);
    }

    /**
     * The name doubleTwoPrec inside refers to the static field, because Java keeps fields and
     * methods apart. The formatted value then goes through makePaddedString with length 6 and a
     * space, whose deprecation warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    private static String doubleTwoPrec(double v) {
        String result = doubleTwoPrec.format(v);
        result = StringUtils.makePaddedString(result, 6, " ", "");
        return result;
    }

    @SuppressWarnings("deprecation")
    private static String volPrec(double v) {
        String result = volPrec.format(v);
        result = StringUtils.makePaddedString(result, 6, " ", "");
        return result;
    }

    /** switch parameters order to sort increasing */
    private static int compareNumbers(long v1, long v2) { return v1<v2 ? 1 : v1==v2 ? 0 : -1; }

    /**
     * Returns 1 when v1 is smaller, so compareNumbers(1.5, 2.0) is 1, compareNumbers(2.0, 1.5) is
     * -1 and equal values give 0.
     */
    private static int compareNumbers(double v1, double v2) { return v1<v2 ? 1 : v1==v2 ? 0 : -1; }

    /**
     * Copies the name and height of the first FontData. The caller must dispose of the returned
     * Font.
     */
    private static Font getBoldFont(Font plainFont) {
        FontData fd = plainFont.getFontData()[0];
        return new Font(plainFont.getDevice(), fd.getName(), fd.getHeight(), SWT.BOLD);        
    }
    
    /**
     * One snapshot of a stock's top-of-book row. Display strings sit beside numeric fields used
     * for sorting, and -1 with "-" marks a value not seen yet.
     */
    private class ToBEntry {
        private String stock, countOrders;
        /**
         * The update's sequence number, shown in the Count column.
         */
        long countOrdersVal;
        private String bid="-", ask="-", tradeVol="0", lastTrade="-", high="-", low="-";
        double bidVal = -1, askVal = -1, lastTradeVal = -1, highVal = -1, lowVal = -1;
        long volVal = 0;
        private String lastUpdateTime = "-";
        /**
         * lastTradeTime stays -1 until the first trade and controls how long the trend arrow is
         * shown.
         */
        private long lastUpdateTimeMillis = -1, lastTradeTime = -1;

        /**
         * 1 if the last price change was up, -1 if down, 0 before any change.
         */
        private int trend = 0;

        public ToBEntry(OrderBookUpdate update, ToBEntry lastToB) {
            stock = update.getStock().toString();
            lastUpdateTimeMillis = System.currentTimeMillis();
            lastUpdateTime = preferredTimeFormatter.format(new Date(lastUpdateTimeMillis));
            // Count shows the gateway's sequence number, not a count taken here.
            countOrdersVal = update.getSequenceNumber().getSequenceNumber();
            countOrders = volPrec(countOrdersVal);
           
            // Bid and ask come only from this update. With no top of book on a side, that side
            // shows "-" again.
            if (update.getTopOfBook(OrderType.BUY) != null) {
                bidVal = update.getTopOfBook(OrderType.BUY).getPrice();
                bid = doubleTwoPrec(bidVal);
            } else {
                bid = "-"; bidVal = -1;
            }
            if (update.getTopOfBook(OrderType.SELL) != null) {
                askVal = update.getTopOfBook(OrderType.SELL).getPrice();
                ask = doubleTwoPrec(askVal);
            } else {
                ask = "-"; askVal = -1; 
            }

            // Trade statistics carry over from the previous row. Without this, volume, high and
            // low would reset on every poll.
            if (lastToB != null) {
                // copy existing values
                lastTradeTime = lastToB.lastTradeTime;
                volVal = lastToB.volVal;
                tradeVol = lastToB.tradeVol;
                lastTradeVal = lastToB.lastTradeVal;
                lastTrade = lastToB.lastTrade;
                highVal = lastToB.highVal;
                high = lastToB.high;
                lowVal = lastToB.lowVal;
                low = lastToB.low;
                trend = lastToB.trend;
            }
            
            // Trend changes only when the price moves. If the last trade was 10.00 and this one is
            // 10.25, trend becomes 1, and a second trade at 10.25 keeps it. The first trade
            // compares against -1, so a positive price gives 1.
            if (update.getLastTrade() != null) {
                // update with new values
                if (lastTradeVal != update.getLastTrade().getPrice())
                    trend = lastTradeVal < update.getLastTrade().getPrice() ? 1 : -1;
                lastTradeTime = System.currentTimeMillis();
                // Volume accumulates over every trade seen: 1,000 plus a trade of 200 shows 1,200.
                volVal += update.getLastTrade().getVolume();
                tradeVol = volPrec(volVal);
                lastTradeVal = update.getLastTrade().getPrice();
                lastTrade = doubleTwoPrec(lastTradeVal);
                // -1 means unset, so the first trade sets both high and low to its price.
                if (highVal == -1 || lastTradeVal > highVal) { high = lastTrade; highVal = lastTradeVal; }
                if (lowVal == -1 || lastTradeVal < lowVal) { low = lastTrade; lowVal = lastTradeVal; }
            }
        }

        /**
         * Column 0 shows a colour swatch chosen by stock name. Column 3 shows the trend arrow only
         * while the last trade is younger than TREND_IMAGE_TIMEOUT. With the default 10 000 ms, an
         * arrow shows 9 s after a trade and is gone after 11 s.
         */
        public Image getColumnImage(int columnIndex) {
            if (columnIndex == 0) {
                if (stock != null)
                    return ManagementConsoleGui.getInstance().getColorRegistry().getSwtSwabForSegment(
                            getViewSite().getShell().getDisplay(), stock, 12);
            } else if (columnIndex == 3) {
                if (trend != 0 && (TREND_IMAGE_TIMEOUT < 0 || System.currentTimeMillis() - lastTradeTime < TREND_IMAGE_TIMEOUT)) {
                    if (trend > 0) return getUpArrowIcon();
                    return getDownArrowIcon();
                }
            }
            return null;
        }

        /**
         * Any column outside 0 to 8 shows "?".
         */
        public String getColumnText(int columnIndex) {
            switch (columnIndex) {
                case 0: return stock;
                case 1: return bid;
                case 2: return ask;
                case 3: return lastTrade;
                case 4: return high;
                case 5: return low;
                case 6: return tradeVol;
                case 7: return lastUpdateTime;
                case 8: return countOrders;
            }
            return "?";
        }

        /**
         * Numeric columns negate compareNumbers, so a bid of 10 against 12 gives -1 and the lower
         * value sorts first before dir is applied. Rows whose value is still the -1 marker sort
         * below real prices. Column 0 and unknown columns compare their text.
         */
        public int compareColumn(ToBEntry entry, int col) {
            switch (col) {
                case 1: return -compareNumbers(bidVal, entry.bidVal);
                case 2: return -compareNumbers(askVal, entry.askVal);
                case 3: return -compareNumbers(lastTradeVal, entry.lastTradeVal);
                case 4: return -compareNumbers(highVal, entry.highVal);
                case 5: return -compareNumbers(lowVal, entry.lowVal);
                case 6: return -compareNumbers(volVal, entry.volVal);
                case 7: return -compareNumbers(lastUpdateTimeMillis, entry.lastUpdateTimeMillis);
                case 8: return -compareNumbers(countOrdersVal, entry.countOrdersVal);
                default: return getColumnText(col).compareTo(entry.getColumnText(col));
            }
        }
    }
    
    /**
     * The total volume at one price level of a depth table. DepthBookTable.update changes it in
     * place as orders arrive and leave.
     */
    private static class PriceVolume implements Comparable<PriceVolume> {
        double price;
        long volume;
        
        public PriceVolume(double price, long volume) {
            this.price = price;
            this.volume = volume;
        }
        
        /**
         * Orders by volume through compareNumbers, so the larger volume comes first.
         */
        public int compareTo(PriceVolume other) {
            return compareNumbers(volume, other.volume);
        }

        public double getPrice() {
            return price;
        }
        
        public long getVolume() {
            return volume;
        }

        public void increaseVolume(long delta) {
            volume += delta;
        }
        
        public void decreaseVolume(long delta) {
            volume -= delta;
        }
        
        /**
         * Equal when the prices differ by at most 0.000001 and the volumes match exactly. The
         * highlight code uses this to find changed rows.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof PriceVolume)) return false;
            if (Math.abs(price - ((PriceVolume)obj).price) > .000001) 
                return false;
            if (volume != ((PriceVolume)obj).volume)
                return false;
            return true;
        }

        public int hashCode() {
            return (Double.hashCode(price) * 7831) + (Long.hashCode(volume) * 1913);
        }
    }
    
    /**
     * One side of the selected stock's depth. Rows are PriceVolume levels keyed by price narrowed
     * to float, so orders at the same price share a row.
     */
    private class DepthBookTable extends SortableTable {
        /**
         * swapColumns puts volume in visible column 0 and price in column 1. isDecreasing flips
         * the sign of the price and volume comparisons.
         */
        private boolean swapColumns;
        private boolean isDecreasing;
        /**
         * Filled by update() and drained by the display runnable that selects rows. Both take the
         * set's lock.
         */
        private Set<PriceVolume> recentlyChangedEntries = new HashSet<PriceVolume>();
        /**
         * True when the table is created and after onNewStock, so the next batch fills the table
         * without highlighting.
         */
        private AtomicBoolean depthTableChanged = new AtomicBoolean(true);
        /**
         * Aggregated levels currently displayed, keyed by price as float.
         */
        private Map<Float,PriceVolume> lastDisplayData = new HashMap<Float,PriceVolume>();
        /**
         * The raw entries of the previous update, used to find which entries arrived and which
         * left.
         */
        private Set<OrderBookEntry> lastInputData = new HashSet<OrderBookEntry>();
        
        public DepthBookTable(Composite parent, String firstCol, boolean isDecreasing, boolean swapColumns) {
            super(parent);
            try {
                this.swapColumns = swapColumns;
                this.isDecreasing = isDecreasing;
                TableColumn tc1, tc2;
                if (!swapColumns) {
                    tc1 = addColumn(firstCol+" Price", 60, SWT.RIGHT);
                    tc2 = addColumn(firstCol+" Volume", 60, SWT.RIGHT);
                    ((SortableTable.ListSorter) getViewer().getSorter()).doSort(0);
                    ((SortableTable.ListSorter) getViewer().getSorter()).doSort(0);
                } else {
                    tc1 = addColumn(firstCol+" Volume", 60, SWT.RIGHT);
                    tc2 = addColumn(firstCol+" Price", 60, SWT.RIGHT);
                    ((SortableTable.ListSorter) getViewer().getSorter()).doSort(1);
                }

                getViewer().getTable().addControlListener(new ControlListener() {

                    public void controlMoved(ControlEvent e) {
                        // ignore
                    }

                    public void controlResized(ControlEvent e) {
                        // The vertical scrollbar and 5 more pixels are taken off only when a
                        // scrollbar exists. A 300-pixel table with a 17-pixel bar leaves 278, so
                        // the price column gets 147 and the volume column 129, whichever side the
                        // price is on.
                        int width = getViewer().getTable().getSize().x-(getViewer().getTable().getVerticalBar()==null ? 0 : (getViewer().getTable().getVerticalBar().getSize().x)+5);
                        tc1.setWidth(width/2+(swapColumns?-10:8));
                        tc2.setWidth(width/2+(!swapColumns?-10:8));
                    }
                    
                });
                setRefreshDelayTimeMillis(10);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "problems creating depth book table", e);
            }

            addTableColumnsAutomaticOptimalWidthsControlListener(getTable(), true);
        }
        
        /**
         * Also forgets the previous input and levels, so the next update treats every entry as new
         * and adds every row again.
         */
        @Override
        public void clear() {
            lastDisplayData.clear();
            lastInputData.clear();
            super.clear();
        }

        /**
         * swapColumns maps the visible column to a logical one, with 0 for price and 1 for volume.
         * Object[] rows hold the volume at index 0 and the price at index 1.
         */
        @Override
        public String getColumnText(Object element, int columnIndex) {
            try {
                if (element != null) {
                    if (element instanceof PriceVolume) {
                        switch (swapColumns ? 1-columnIndex : columnIndex) {
                            case 0: return doubleTwoPrec(((PriceVolume)element).price);
                            case 1: return volPrec(((PriceVolume)element).volume);
                        }
                    } else if (element instanceof Object[]) {
                        switch (swapColumns ? 1-columnIndex : columnIndex) {
                            case 0: return doubleTwoPrec((Double)((Object[])element)[1]);
                            case 1: return volPrec((Long)((Object[])element)[0]);
                        }
                    } else if (element instanceof OrderBookEntry) {
                        switch (swapColumns ? 1-columnIndex : columnIndex) {
                            case 0: return doubleTwoPrec(((OrderBookEntry)element).getPrice());
                            case 1: return volPrec(((OrderBookEntry)element).getVolume());
                        }
                    }
                }
            } catch (Exception e) {
                // A formatting failure is logged and the base table supplies the text.
                LOG.log(Level.WARNING, "problems getting column text", e);
            }

            return super.getColumnText(element, columnIndex);
        }

        @Override
        public int compare(Object e1, Object e2, int col, int dir) {
            if (e1 != null && e1 instanceof PriceVolume && e2 != null && e2 instanceof PriceVolume)
                return compareColumns((PriceVolume)e1, (PriceVolume)e2, col)*dir;
            if (e1 != null && e1 instanceof Number[] && e2 != null && e2 instanceof Number[])
                return compareColumns((Number[])e1, (Number[])e2, col)*dir;
            if (e1 != null && e1 instanceof OrderBookEntry && e2 != null && e2 instanceof OrderBookEntry)
                return compareColumns((OrderBookEntry)e1, (OrderBookEntry)e2, col)*dir;
            return super.compare(e1, e2, col, dir);
        }
        
        /**
         * For bids at 10.10 and 10.20, compareNumbers gives 1, so 10.20 sorts first on the buy
         * side, where isDecreasing is true. For asks the sign flips, so 10.10 comes first. The
         * result is multiplied by dir afterwards.
         */
        public int compareColumns(PriceVolume e1, PriceVolume e2, int col) {
            switch (swapColumns ? 1-col : col) {
                case 0: return (isDecreasing ? 1 : -1)*compareNumbers(e1.getPrice(), e2.getPrice());
                case 1: return (isDecreasing ? 1 : -1)*compareNumbers(e1.getVolume(), e2.getVolume());
                default: return getColumnText(e1, col).compareTo(getColumnText(e2, col));
            }
        }
        
        public int compareColumns(OrderBookEntry e1, OrderBookEntry e2, int col) {
            switch (swapColumns ? 1-col : col) {
                case 0: return (isDecreasing ? 1 : -1)*compareNumbers(e1.getPrice(), e2.getPrice());
                case 1: return (isDecreasing ? 1 : -1)*compareNumbers(e1.getVolume(), e2.getVolume());
                default: return getColumnText(e1, col).compareTo(getColumnText(e2, col));
            }
        }
        
        /**
         * A cast failure is logged once through shownError. Columns outside 0 and 1, and failures,
         * compare the formatted text instead.
         */
        public int compareColumns(Number[] e1, Number[] e2, int col) {
            try {
                switch (swapColumns ? 1-col : col) {
                    case 0: return (isDecreasing ? 1 : -1)*compareNumbers((Double)e1[1], (Double)e2[1]);
                    case 1: return (isDecreasing ? 1 : -1)*compareNumbers((Long)e1[0], (Long)e2[0]);
                }
            } catch (Exception e) {
                if (!shownError) {
                    shownError = true;
                    LOG.log(Level.WARNING, "problem sorting depth book", e);
                }
            }
            return getColumnText(e1, col).compareTo(getColumnText(e2, col));
        }

        /**
         * Example: last time the entries were A (10.00 x 100) and B (10.00 x 50), and now they are
         * A and C (10.00 x 30). B is old and C is new. The 10.00 level goes from 150 to 180 to 130
         * and its row is updated once. Entries are matched by OrderBookEntry equality.
         */
        public synchronized void update(final List<OrderBookEntry> depthOfBook) {
            Set<OrderBookEntry> newInputEntries = new HashSet<OrderBookEntry>();
            Set<OrderBookEntry> oldInputEntries = new HashSet<OrderBookEntry>(lastInputData);
            for (OrderBookEntry obe : depthOfBook) {
                // remove returns true for an entry seen last time, so after the loop
                // oldInputEntries holds only the entries that have gone.
                if (!oldInputEntries.remove(obe))
                    // object not present in last update, so is new
                    newInputEntries.add(obe);
            }
            // lastInputData now equals exactly this update's entries.
            lastInputData.removeAll(oldInputEntries);
            lastInputData.addAll(newInputEntries);
            
            Map<Float,PriceVolume> changedOrAddedDisplayItems = new HashMap<Float,PriceVolume>();
            Set<Float> removedDisplayKeys = new HashSet<Float>();

            // for the price levels with added volume, add it to the PriceVolume, and record what is to be updated
            for (OrderBookEntry obe : newInputEntries) {
                // The level is keyed by the price narrowed to float, and a new level keeps the
                // first entry's double price.
                PriceVolume pv = lastDisplayData.get((float)obe.getPrice());
                if (pv == null) {
                    pv = new PriceVolume(obe.getPrice(), obe.getVolume());
                    lastDisplayData.put((float)obe.getPrice(), pv);
                } else {
                    pv.increaseVolume(obe.getVolume());
                }
                // avoid updating rows updated twice
                changedOrAddedDisplayItems.put((float)pv.getPrice(), pv);
            }
            
            // for the price levels with removed volume, remove it from the PriceVolume
            for (OrderBookEntry obe : oldInputEntries) {
                PriceVolume pv = lastDisplayData.get((float)obe.getPrice());
                if (pv == null) {
                    assert false : "shouldn't have an old input entry without an old display entry";
                    continue;
                }
                // Each departed entry takes its volume off its level.
                pv.decreaseVolume(obe.getVolume());
                changedOrAddedDisplayItems.put((float)pv.getPrice(), pv);
                // A level reaching zero is dropped from the display map and from the changed set,
                // and its key is queued for row removal.
                if (pv.getVolume() <= 0) {
                    assert pv.getVolume() == 0 : "removal shouldn't take volume below zero";
                    changedOrAddedDisplayItems.remove((float)pv.getPrice());
                    lastDisplayData.remove((float)pv.getPrice());
                    removedDisplayKeys.add((float)pv.getPrice());
                }
            }
            
            // Emptied levels are removed first. The remaining changed levels are passed with their
            // keys, and keySet and values of the same unchanged HashMap iterate in matching order.
            removeRowsByKey(removedDisplayKeys);
            addRows(new ArrayList<Float>(changedOrAddedDisplayItems.keySet()), changedOrAddedDisplayItems.values());
            
            // highlight changed rows
            if (depthTableChanged.compareAndSet(true, false)) {
                // don't highlight because new stock
                synchronized (recentlyChangedEntries) {
                    recentlyChangedEntries.clear();
                }
            } else if (!changedOrAddedDisplayItems.isEmpty()) {
                // Only a batch that finds the set empty posts a runnable. Later batches add to the
                // set until that runnable drains it.
                boolean wasEmpty = false;
                synchronized (recentlyChangedEntries) {
                    wasEmpty = recentlyChangedEntries.isEmpty();
                    recentlyChangedEntries.addAll(changedOrAddedDisplayItems.values());
                }
                if (wasEmpty) {
                    DisplayAsync.runInDisplayThread(new Runnable() {
                        public void run() {
                            Set<PriceVolume> lastChangedEntries;
                            synchronized (recentlyChangedEntries) {
                                // Copies and clears under the lock, so update() can keep adding
                                // while the table is scanned.
                                lastChangedEntries = new HashSet<PriceVolume>(recentlyChangedEntries);
                                recentlyChangedEntries.clear();
                            }
                            List<Integer> indices = new ArrayList<Integer>();
                            int rowIndex = 0;
                            // Finds rows equal to a changed level (same price within 0.000001 and
                            // same volume) and selects them, which is how changed levels are
                            // highlighted.
                            for (TableItem item : getTable().getItems()) {
                                PriceVolume rowForTableItem = (PriceVolume) getRowForTableItem(item);
                                if (lastChangedEntries.contains(rowForTableItem)) {
                                    indices.add(rowIndex);
                                }
                                rowIndex++;
                            }
                            getTable().setSelection(CollectionsUtils.toIntArray(indices));
                        }
                    });
                }
            }
        }

        /**
         * Marks the next update as a fresh fill and empties the table and its comparison state.
         */
        void onNewStock() {
            depthTableChanged.set(true);
            clear();
        }
    }
    
    /**
     * Tracks which gateway is polled. A non-null connectedUrl means connected, and the
     * synchronized methods keep the menu actions and workrate callbacks from interleaving.
     */
    private class ConnectionManager {

        private boolean autoConnect = true;
        private String connectedUrl;
        private ScheduledFuture<?> pollingFuture;
        private Set<String> addedUrls = new HashSet<String>();
        
        /**
         * Forwards workrate reports to the automatic connect logic. Machine load reports are not
         * used.
         */
        private final CdmControlClientAspects.NodeLoadListener nodeLoadListener = new CdmControlClientAspects.NodeLoadListener() {
            public void onWorkrateReport(WorkrateReport report) {
                ConnectionManager.this.onWorkrateReport(report);
            }
            public void onMachineLoadReport(MachineLoadReport report) {
                // ignored
            }
        };

        /**
         * Adds the gateway submenu and three actions. The submenu is rebuilt each time the menu
         * opens, so it lists the URLs currently reported plus the custom ones.
         */
        public void populateMenu(final IMenuManager parentMenu) {
            final Action autoConnectAction = new Action("Connect Automatically") {
                @Override
                public void run() {
                    autoConnect = !autoConnect;
                }
            };
            final Action disconnectAction = new Action("Disconnect") {
                @Override
                public void run() {
                    // Stops polling and shows the placeholder at once. A poll still in flight is
                    // dropped by the isConnected check.
                    disconnect();
                    stackLayout.topControl = unconnectedPanel;
                    container.layout();
                }
            };
            final Action addUrlAction = new Action("Custom Gateway URLs...") {
                @Override
                public void run() {
                    // The dialog gets the same addedUrls set that menuAboutToShow merges into the
                    // list.
                    AddGatewayPanel addGatewayPanel = new AddGatewayPanel(container.getShell(), addedUrls);
                    addGatewayPanel.open();
                }
            };
            final MenuManager connectionMenu = new MenuManager("Connect via Gateway");
            parentMenu.add(connectionMenu);
            parentMenu.addMenuListener(new IMenuListener() {
                @Override
                public void menuAboutToShow(IMenuManager menuManager) {
                    connectionMenu.removeAll();
                    Set<String> urls = new HashSet<String>(ConnectionManager.this.getLppUrls());
                    urls.addAll(addedUrls);
                    for (final String url : urls) {
                        Action action = new Action(url) {
                            @Override
                            public void run() {
                                connect(url);
                            }
                        };
                        connectionMenu.add(action);
                        // Checks the entry whose string equals connectedUrl exactly, trailing
                        // slash included.
                        action.setChecked(url.equals(connectedUrl));
                    }
                    CloudsoftMenuContributionsToEclipse.addMarkerIfNothingAvailable(connectionMenu);
                    autoConnectAction.setChecked(autoConnect);
                    // Disconnect is disabled while automatic connect is on, because the next
                    // workrate report would connect again.
                    disconnectAction.setEnabled(isConnected() && !autoConnect);
                }
            });
            parentMenu.add(autoConnectAction);
            parentMenu.add(disconnectAction);
            parentMenu.add(addUrlAction);
        }
        
        /**
         * Becomes true as soon as connect schedules polling, before any poll has succeeded.
         */
        public boolean isConnected() {
            if (connectedUrl != null) return true;
            return false;
        }

        public synchronized void connect(final String uriString) {
            LOG.info("TeldeFen-view connecting to "+uriString);
            // Stops polling the previous gateway before starting the new one.
            if (pollingFuture != null) pollingFuture.cancel(true);
            try {
                String uriStringWithoutTrailingSlash;
                // A base ending in "/api/" and one ending in "/api" both poll
                // ".../api/orderbooks".
                if (uriString.endsWith("/")) {
                    uriStringWithoutTrailingSlash = uriString.substring(0, uriString.length()-1);
                } else {
                    uriStringWithoutTrailingSlash = uriString;
                }
                final URI uri = new URI(uriStringWithoutTrailingSlash+"/orderbooks");
                // Stores the string as given, so it matches the menu entry that gets checked.
                connectedUrl = uriString;
                // Polls at once, then waits POLLING_PERIOD_MILLISECONDS (333 ms) after each poll
                // ends before the next.
                pollingFuture = pollingExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pollOrderBooks(uri);
                        } catch (IOException e) {
                            LOG.log(Level.SEVERE, "Problem polling order books", e);
                            // An I/O failure stops polling of this gateway, and polling does not
                            // resume until a new connect.
                            disconnect(uriString);
                        } catch (Throwable t) {
                            // Other failures are caught so that later runs still happen, because a
                            // scheduled task that throws would not run again.
                            LOG.log(Level.SEVERE, "Problem polling order books", t);
                        }
                    }
                }, 0, POLLING_PERIOD_MILLISECONDS, TimeUnit.MILLISECONDS);
            } catch (URISyntaxException e) {
                // A malformed URL is logged and nothing is scheduled.
                LOG.severe("Problem with specified URL: "+e);
            }
        }

        /**
         * Uses the current URL only for the log line.
         */
        public void disconnect() {
            disconnect(connectedUrl);
        }
        
        public synchronized void disconnect(String url) {
            LOG.info("TeldeFen-view disconnected from "+url);
            // cancel(true) interrupts a poll that is running. Switching the panel back is left to
            // the caller.
            if (pollingFuture != null) pollingFuture.cancel(true);
            connectedUrl = null;
        }

        /**
         * Registers for workrate reports, which drive automatic connection.
         */
        public void start() {
            ManagementConsoleGui.getInstance().addLoadListener(nodeLoadListener);
        }
        
        public synchronized void dispose() {
            ManagementConsoleGui.getInstance().removeLoadListener(nodeLoadListener);
            if (pollingFuture != null) pollingFuture.cancel(true);
        }
        
        /**
         * Ignored while connected or with automatic connect off. Otherwise the first report
         * carrying a URL starts polling it.
         */
        private synchronized void onWorkrateReport(WorkrateReport report) {
            if (isConnected() || !autoConnect) return;
            String lppUrl = getLppUrl(report);
            if (lppUrl != null) {
                LOG.info("TeldeFen-view detected new lpp-url: "+lppUrl);
                connect(lppUrl);
            }
        }

        /**
         * Gathers gateway URLs from every node's latest workrate report. The TreeSet keeps them
         * sorted with no duplicates, and an invalid session gives an empty set.
         */
        private Set<String> getLppUrls() {
            Set<String> result = new TreeSet<String>();
            ControlClientSession session = ManagementConsoleGui.getInstance().getSession();
            if (!session.isValid()) return result;
            Map<NodeId, WorkrateReport> allWorkrateReports = ((Dmn1ActivityInfo)session.getActivityInfo()).getAllWorkrateReports();
            for (WorkrateReport report : allWorkrateReports.values()) {
                String lppUrl = getLppUrl(report);
                if (lppUrl != null) result.add(lppUrl);
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        private String getLppUrl(WorkrateReport report) {
            if (report != null) {
                PropertiesWorkrateItem item = (PropertiesWorkrateItem) report.getWorkrateItem(MetricSupport.PropertiesWorkrateItemNameFactory.forLpp());
                if (item != null && item.getProperties().containsKey("URL"))
                    return (String) item.getProperties().get("URL");
            }
            return null;
        }
    }
}
