import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Client for the services offered by the server.
 * An instance sends one request, or several chained requests, through
 * an HttpExchange and shows the progress and error dialogs for it.
 */
public final class ServiceClient implements Runnable {
    
    // Service paths, indexed by the request index passed to addRequest
    public static final String[] servicePaths =
    {
        "reg/newAccount", "account/login",
        "account/validateAccountWithPhoneNumber",
        "avatar/getAvatar",
        "cafe/joinCafe",
        "avatar/createAvatar",
        "cafe/getCafe",
        "avatar/updateAvatar",
        "stats/reportStats",
        "cafe/createCafe",
        "cafe/joinCafe",
        "misc/getHotChocolate",
        "cafe/getTrophyNames",
        "stats/getLeaderBoardList",
        "stats/getLeaderBoard",
        "account/login",
        "account/isAccountValidated",
        "avatar/getAvatar",
    };
    
    /* Text ids of the progress messages, corresponding
     * to the services listed above 
     */
    private int[] serviceCodes = {
        380, 381, 382, 385, 387, 385, 385, 384, 384, 386, 387, 385, 385, 388, 388, 382, 382, 383
    };
    
    public boolean finished;         // client has finished
    
    public HttpConnection connection;
    public DataOutputStream outStream;
    public DataInputStream inStream;
    public HttpExchange worker;
    public int state;
    public int retCode;              // return code from last run
    public Dialog messageView;       // gui object providing a pure text dialog
    
    private Dialog alertView;
    private int lastState;
    private boolean redrawPending;
    private String[] chainNames = new String[6]; // names of services being chained by this object
    private int chainLength = 0;            // number of services chained
    private Hashtable extraParams = new Hashtable(); // parameters specific to this service chain
   
    // Core server values used in building request URLs.
    public static String baseUrl;
    public static String proxyUrl;
    public static String fallbackUrl;
    public static boolean useFallbackUrl;
    
    public static Sprite icon;      // optional icon shown in the progress dialog
    public int requestIndex = -1;   // index of the first service added, used to build the URL
         
    /** 
     * Create a new service client. On first use the base URL of the
     * services is built from the configured server address.
     */
    public ServiceClient() 
    {
        // Nothing is built when no server address is found, leaving baseUrl null, and connect then
        // opens a URL beginning with "null".
        if (baseUrl == null || baseUrl.equals(""))
        {
            String theUrl = null;
            String otherUrl = null;
            String httpProtocol = "http://";
            
            if (useFallbackUrl && fallbackUrl != null && !fallbackUrl.equals("")) 
            {
                otherUrl = fallbackUrl;
            } 
            else 
            {
                otherUrl = Device.getProperty(13);
            }
            
            if (otherUrl != null)
            {
                // Set "DOMAIN" for calls
                int p1 = otherUrl.lastIndexOf('.', otherUrl.lastIndexOf('.') - 1) + 1;
                HttpExchange.domain = otherUrl.substring(p1).toUpperCase();
                // Any port and path after ':' are dropped, so "COM:8080/" becomes "COM".
                if (HttpExchange.domain.indexOf(':') > -1)
                {
                    HttpExchange.domain = HttpExchange.domain.substring(0, HttpExchange.domain.indexOf(':'));
                }
                
                if((proxyUrl != null) && !proxyUrl.equals("")) 
                {
                    if (useFallbackUrl && fallbackUrl != null && !fallbackUrl.equals("")) {
                        theUrl = proxyUrl + "/" + fallbackUrl.substring(fallbackUrl.indexOf(httpProtocol) + httpProtocol.length());
                    }
                    else 
                    {
                        otherUrl = Device.getProperty(13);
                        theUrl = proxyUrl + "/" + otherUrl.substring(otherUrl.indexOf(httpProtocol) + httpProtocol.length());
                    }   
                }
                else if (useFallbackUrl && fallbackUrl != null && !fallbackUrl.equals("")) {
                    theUrl = fallbackUrl;
                } 
                else 
                {
                    theUrl = Device.getProperty(13);
                }
                // baseUrl is static, so it is built once per run; later instances reuse it even if
                // the fallback flag or proxy changes, until baseUrl is reset to null or "".
                baseUrl = theUrl + "services/adapter/" + "1016" + "/";
            }
        }
        
    }
        
    public final void addRequest(int requestIndex, Hashtable requestParams)
    {
        // Only the first added service decides the URL, the progress text and the
        // avatar/updateAvatar check in run; later ones travel only in the chain list.
        if (this.requestIndex == -1) this.requestIndex = requestIndex;
        // chainNames holds six entries, so a seventh addRequest throws
        // ArrayIndexOutOfBoundsException.
        chainNames[chainLength] = servicePaths[requestIndex];
        chainLength++;
        if(requestParams != null)
        {
            Enumeration e = requestParams.keys();
            String myString;
            while(e.hasMoreElements())
            {
                myString = (String)e.nextElement();
                // Parameters from all chained requests share one table; a key added twice keeps
                // the later value.
                extraParams.put(myString, requestParams.get(myString));
            }            
        }        
    }
    
    /** 
     * Opens the connection for the first requested service and shows
     * the progress dialog.
     * @return 0 on success, -1 if the connection could not be opened
     */
    public final int connect() 
    {
        try 
        {
            // requestIndex must have been set by addRequest first, otherwise servicePaths[-1]
            // throws and the generic handler reports a connection failure.
            connection = (HttpConnection) Connector.open(baseUrl+servicePaths[requestIndex]);
            worker = new HttpExchange(connection, outStream, inStream);
            
            // serviceCodes runs parallel to servicePaths, so both arrays must grow together.
            showAlert(null,Device.getText(serviceCodes[requestIndex]));
            return 0;
        }
        catch (SecurityException se) 
        {
            // A refused permission skips flagError, unlike the other failures, so it does not
            // change the network status.
            showMessage(313, Device.getText(314));
            state = 6;
        }
        catch (ConnectionNotFoundException cnfe) 
        {
            flagError();
            state = 6;
            showMessage(313, Device.getText(316));            
        }
        catch (Exception e) 
        {
            flagError();
            state = 6;
            showMessage(313, Device.getText(316));
        }  
        return -1;
    }
      
    /**
     * Main client procedure provides code for handling a request.
     **/
     public final synchronized void run()
     {
        try 
        {
            state = 2;
            DCCafeSudoku.networkIdle = false;
            Hashtable params;
            
            // Collecting request parameters
            params = buildParams();
            params.put("cid", new Integer(HttpExchange.protocolVersion));
            params.put("did", new Integer(HttpExchange.clientVersion));
            params.put("aid", new Integer(HttpExchange.appId));
            params.put("ver", AppMidlet.getInstance().getAppProperty("MIDlet-Version"));
    
            worker.setRequestValues(params);
            
            // Fire off transaction
            Thread httpWorker = new Thread(worker);
            httpWorker.start();

            // Status 0 means the exchange thread has not reported yet; this wait has no timeout
            // and blocks until it does.
            while (worker.status == 0) 
            {
                // Wait for transaction thread to report in
                Thread.sleep(50);
            }

            // Wait for transaction to complete
            for (int i = 0; i < 35; i++)  // timeout after 35 seconds
            {
                Thread.sleep(1000);
                if(DCCafeSudoku.keyPressed)
                {
                    state = 9;
                    showMessage(313, Device.getText(119));
                    DCCafeSudoku.keyPressed = false;
                    // request index 7 is avatar/updateAvatar
                    if(requestIndex == 7)
                    {
                        // A cancelled avatar update is treated as fatal, since the server may or
                        // may not have applied it.
                        DCCafeSudoku.fatalError = true;
                    }
                    break;
                }
                // status 2 is success, 3 is failure
                if (worker.status == 2 || worker.status == 3) 
                {
                    break;// stop trying once thread completes the transaction
                }
            }

            // State 9 enters this branch only to skip the error path; no response values are read
            // on cancel.
            if ((worker.status == 2) || (state == 9)) 
            {
                // Successful exchange, had response from server
                Hashtable vals;
                if (state != 9)
                {
                    vals = worker.getResponseValues();
                    // An empty response counts as a failure even though the transport succeeded.
                    if (vals.size() <= 0) 
                    {
                        flagError();
                        state = 7;
                        showMessage(313, Device.getText(316));
                        worker = null;
                    }

                    else if (vals.containsKey("retc")) 
                    {
                        retCode = ((Integer) vals.get("retc")).intValue();
                        // A non-zero retc is always fatal; the server text, if any, is shown, else
                        // an empty message.
                        if (retCode != 0)
                        {
                            state = 8;
                            DCCafeSudoku.fatalError = true;

                            String returnCodeMessage = "";
                            if(vals.containsKey("msg"))
                            {
                                returnCodeMessage += (String)vals.get("msg");
                            }
                            showMessage(313, returnCodeMessage);
                        }
                    }
                }
            } 
            else { // failed or timed out
                flagError();
                state = 5;
                worker.cancel();
                showMessage(313, Device.getText(316));
            }

        } 
        catch (Exception ex) 
        {
            flagError();
            state = 4;
            showMessage(313, Device.getText(316));
        }
        // Only a run that met no failure or cancel still has state 2, and is then marked 0 so
        // getResponse returns values.
        if ((state == 2)) 
        {
            state = 0;
            if (DCCafeSudoku.networkStatus == 0) 
            {
                DCCafeSudoku.networkStatus = 2;
            }
        }
        // Set on every path, including failures, so callers polling finished must also check
        // state.
        finished = true;
     }
    
    /**
     * Builds the request parameters, adding the list of chained services
     * when more than one service was added.
     */
    private Hashtable buildParams()
    {
        Hashtable requestParams = new Hashtable();
        // A single service sends the shared table directly rather than a copy, so the protocol
        // fields added in run land in extraParams too.
        if(chainLength > 1)
        {
            String[] namesTmp = new String[chainLength];
            for(int i = 0; i < chainLength; i++)
            {
                // Prepend service path with "/"
                namesTmp[i] = "/" + chainNames[i];
            }
            requestParams.put("*chain*",namesTmp);
            String myString;
            Enumeration e = extraParams.keys();
            while(e.hasMoreElements())
            {
                myString = (String)e.nextElement();
                requestParams.put(myString, extraParams.get(myString));
            }

        }
        else
        {
            // Single service: the collected parameters are sent as they are
            requestParams = extraParams;
        }
        return requestParams;
    }
    
    /**
     * Returns the values sent by the server once the request has finished.
     * @return the hashtable of values sent by the server, null if either the
     * transaction did not succeed or if the client has not finished
     */
    public final Hashtable getResponse() 
    {
        // State 0 is set only after a fully successful run.
        if(state != 0) return null;
        if (finished) 
        {
            return worker.getResponseValues();
        } 
        else return null;
    }
    
    /** 
     * Show a message view with an optional title.
     * @param title text id of the title, or -1 for none
     * @param text the text string to show
     */
    public final void showMessage(int title, String text) 
    {
        // Management flag specifies that new message view is to be generated
        redrawPending = true;
        messageView = null;
        messageView = new Dialog();
        messageView.setLayout(2, 2, 0);
        
        if (title != -1) {
            messageView.addTitle(Device.getText(title), null, 1);
        }
        
        messageView.setItem(0, 1, text, null, 0);
        messageView.setPosition(Config.screenWidth, Config.contentHeight);
        messageView.setAlign(1, 0);
        }
    
    public static void setIcon(Sprite sprite) 
    {
        icon = sprite;
    }
	
    private void showAlert(String text, String message) 
    {
        alertView = null;
        alertView = new Dialog();
        alertView.setLayout(2, 2, 3);
        if ((text != null) && (text != "")) {
            alertView.addTitle(text, null, 1);
        }
        if (icon != null) {
            alertView.setSprite(0, 1, null, icon, 0);
        }
        alertView.setItem(1, 1, message, null, 0);
        alertView.setPosition(Device.getWidth(), Device.getHeight());
        alertView.setAlign(11, 1);
        alertView.layout();
    }
	
    public final void paint(Graphics g) 
    {
        // Center text view in window
        if (lastState < 3 && alertView != null) 
        {
            alertView.paint(g, 0, 0);
        } 
        else 
        {
            int x = (Device.getWidth() - Config.screenWidth) / 2;
            int y = (Device.getHeight() - Config.contentHeight) / 2;            
            Painter.drawFrame(g, x, y, Config.screenWidth, Config.contentHeight, 0);
            Dialog.fillPanel(g, x, y, messageView.width, messageView.height, 0x9EA876, 0xC0C233, 4);
            // Layout is deferred to the first paint after showMessage because the dialog is
            // rebuilt there.
            if (redrawPending) 
            {
                messageView.layout();
                redrawPending = false;
            }

            messageView.paint(g, x, y);
        }
        
    }
   
    public final void update(int delta) 
    {
        // Advance the shown dialog by the elapsed time
        if (state < 3) 
        {
            alertView.update(delta);
        } 
        else 
        {
            messageView.update(delta);
        }
        lastState = state;
    }
	
    public final void moveCursor(int k, int d) 
    {
        // Move cursor of current dialog object
        if (state < 3) 
        {
            alertView.handleKey(k, d);
        } 
        else 
        {
            messageView.handleKey(k, d);
        }
    }
    
    public final void setStatus(int phase, int progress) 
    {
        // Assign values used to show correct status in GUI
        state = phase;
        retCode = progress;
    }
    
    public static void flagError() 
    {
        // The first error marks the network status; a later one sets the fatal flag
        if (DCCafeSudoku.networkStatus == 0) 
        {
            DCCafeSudoku.networkStatus = 1;
            return;
        }
        DCCafeSudoku.fatalError = true;
    }
}
