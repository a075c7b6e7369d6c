/*
 * Connects the Unity side to the native web view through a communicator channel keyed by one
 * domain string. The constructor registers a receiver that splits requests into two paths.
 * Asynchronous requests are routed by their scheme string to command methods that act on the
 * current Unity activity. Synchronous requests are routed to query calls whose answer comes back
 * as plain text. Each request's data field is itself a JSON string, which is decoded a second time
 * into one of the nested payload classes. The show commands register callbacks that turn each
 * later web view event into a JSON WebViewMessage sent back on the same domain.
 */
package com.caltato.webviewplugin;

import android.graphics.Color;

import com.google.gson.Gson;
import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmSafeBrowsingConfiguration;
import com.caltato.webview.GpmWebView;
import com.caltato.webview.GpmWebViewCallback;
import com.caltato.webview.GpmWebViewCallbackType;
import com.caltato.webview.GpmWebViewConfiguration;
import com.caltato.webview.GpmWebViewException;
import com.caltato.webview.GpmWebViewStyle;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GpmWebViewPlugin {

    /**
     * Used as the receiver key in the constructor and stamped on every message built here, so
     * requests and replies share one domain.
     */
    private final String DOMAIN = "GPM_WEBVIEW";

    public GpmWebViewPlugin() {
        // The anonymous receiver only forwards. Asynchronous requests go to onAsyncMessage and get
        // no reply, while synchronous requests return whatever onSyncMessage builds, including
        // null.
        GpmCommunicatorPlugin.addReceiver(DOMAIN, new GpmCommunicatorReceiver() {
            @Override
            public void onRequestMessageAsync(GpmCommunicatorMessage gpmCommunicatorMessage) {
                onAsyncMessage(gpmCommunicatorMessage);
            }

            @Override
            public GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage gpmCommunicatorMessage) {
                return onSyncMessage(gpmCommunicatorMessage);
            }
        });
    }

    /**
     * Builds the reply for one web view event. The whole WebViewMessage is serialized with Gson
     * and becomes the data of a communicator message, with an empty third argument. callbackType
     * carries an enum ordinal, so reordering GpmWebViewCallbackType changes the numbers the
     * receiver sees.
     */
    private void SendWebViewMessage(
            Integer callback,
            Integer callbackType,
            String data,
            GpmWebViewException error
    ) {
        // build json and send
        WebViewMessage webViewMessage = new WebViewMessage();
        // Tags the reply as an event so it can be told apart from the request schemes in
        // ApiScheme.
        webViewMessage.scheme = CallbackScheme.WEBVIEW_CALLBACK;
        webViewMessage.callback = callback;
        webViewMessage.callbackType = callbackType;
        webViewMessage.data = data;
        // Every event reply leaves extra empty; only data and error carry content.
        webViewMessage.extra = null;

        // The error field is set only when an exception came with the event; otherwise it keeps
        // whatever default WebViewMessage gives it.
        if (error != null) {
            webViewMessage.error = error.toString();
        }

        GpmCommunicatorMessage gpmCommunicatorMessage = new GpmCommunicatorMessage(
                DOMAIN,
                new Gson().toJson(webViewMessage),
                ""
        );

        GpmCommunicatorPlugin.sendResponseMessage(gpmCommunicatorMessage);
    }

    /**
     * Answers a synchronous query as bare text, "true" or "false", not as a JSON object.
     */
    private GpmCommunicatorMessage getBooleanMessage(boolean value) {
        return new GpmCommunicatorMessage(DOMAIN, Boolean.toString(value), "");
    }

    /**
     * Copies every Configuration field one-to-one onto the builder. style is an index into
     * GpmWebViewStyle.values(), so 1 selects the second constant and an index outside the enum
     * throws ArrayIndexOutOfBoundsException. Both colors go through Color.parseColor, which
     * accepts forms such as "#RRGGBB" or "#AARRGGBB"; "#FF0000" becomes 0xFFFF0000. A malformed
     * color string throws before any view is shown, and a null configuration throws on the first
     * field read.
     */
    private GpmWebViewConfiguration getConfiguration(ShowWebView showWebView) {
        return new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[showWebView.configuration.style])
                .orientation(showWebView.configuration.orientation)
                .isClearCookie(showWebView.configuration.isClearCookie)
                .isClearCache(showWebView.configuration.isClearCache)
                .backgroundColor(Color.parseColor(showWebView.configuration.backgroundColor))
                .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
                .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
                .title(showWebView.configuration.title)
                .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
                .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
                .isCloseButtonVisible(showWebView.configuration.isCloseButtonVisible)
                .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
                .userAgentString(showWebView.configuration.userAgentString)
                .addJavascript(showWebView.configuration.addJavascript)
                .hasPosition(showWebView.configuration.hasPosition)
                .positionX(showWebView.configuration.positionX)
                .positionY(showWebView.configuration.positionY)
                .hasSize(showWebView.configuration.hasSize)
                .sizeWidth(showWebView.configuration.sizeWidth)
                .sizeHeight(showWebView.configuration.sizeHeight)
                .hasMargins(showWebView.configuration.hasMargins)
                .marginsLeft(showWebView.configuration.marginsLeft)
                .marginsTop(showWebView.configuration.marginsTop)
                .marginsRight(showWebView.configuration.marginsRight)
                .marginsBottom(showWebView.configuration.marginsBottom)
                .isBackButtonCloseCallbackUsed(showWebView.configuration.isBackButtonCloseCallbackUsed)
                .schemeCommandList(showWebView.configuration.schemeCommandList)
                .build();
    }

    /**
     * Answers a numeric query as decimal text; for example, a width of 720 becomes "720".
     */
    private GpmCommunicatorMessage getIntegerMessage(int value) {
        return new GpmCommunicatorMessage(DOMAIN, Integer.toString(value), "");
    }

    /**
     * Close web view.
     */
    public void close() {
        // Like every command here, this acts on UnityPlayer.currentActivity at the moment of the
        // call.
        GpmWebView.close(UnityPlayer.currentActivity);
    }

    /**
     * Execute java script.
     * @param webViewMessage Web view message.
     */
    public void executeJavaScript(WebViewMessage webViewMessage) {
        // The data field is decoded again as ExecuteJavaScript, so a payload such as
        // {"script":"..."} passes only its script string on.
        GpmWebView.executeJavaScript(
                UnityPlayer.currentActivity,
                new Gson().fromJson(webViewMessage.data, ExecuteJavaScript.class).script
        );
    }

    /**
     * Go back.
     */
    public void goBack() {
        GpmWebView.goBack(UnityPlayer.currentActivity);
    }

    /**
     * Go forward.
     */
    public void goForward() {
        GpmWebView.goForward(UnityPlayer.currentActivity);
    }

    /**
     * On asynchronous message.
     * @param gpmCommunicatorMessage GPM communicator message.
     */
    public void onAsyncMessage(GpmCommunicatorMessage gpmCommunicatorMessage) {
        // The communicator payload is a JSON WebViewMessage; its scheme chooses the command and
        // its data holds the command's own JSON.
        Gson gson = new Gson();
        WebViewMessage webViewMessage = gson.fromJson(gpmCommunicatorMessage.data, WebViewMessage.class);

        // A String switch throws NullPointerException when scheme is null. A scheme with no case,
        // including a query scheme sent asynchronously, is ignored without any reply.
        switch (webViewMessage.scheme) {
            case ApiScheme.CLOSE:
                close();
                break;
            case ApiScheme.EXECUTE_JAVASCRIPT:
                executeJavaScript(webViewMessage);
                break;
            case ApiScheme.GO_BACK:
                goBack();
                break;
            case ApiScheme.GO_FORWARD:
                goForward();
                break;
            case ApiScheme.SET_FILE_DOWNLOAD_PATH:
                // Receives no payload, so whatever data came with the request is dropped.
                setFileDownloadPath();
                break;
            case ApiScheme.SET_MARGINS:
                setMargins(webViewMessage);
                break;
            case ApiScheme.SET_POSITION:
                setPosition(webViewMessage);
                break;
            case ApiScheme.SET_SIZE:
                setSize(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_FILE:
                showHtmlFile(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_STRING:
                showHtmlString(webViewMessage);
                break;
            case ApiScheme.SHOW_SAFE_BROWSING:
                showSafeBrowsing(webViewMessage);
                break;
            case ApiScheme.SHOW_URL:
                showUrl(webViewMessage);
                break;
            case ApiScheme.SHOW_WEB_BROWSER:
                showWebBrowser(webViewMessage);
                break;
        }
    }

    /**
     * On synchronous message.
     * @param gpmCommunicatorMessage GPM communicator message.
     * @return Response message, or null for an unknown scheme.
     */
    public GpmCommunicatorMessage onSyncMessage(GpmCommunicatorMessage gpmCommunicatorMessage) {
        Gson gson = new Gson();
        WebViewMessage webViewMessage = gson.fromJson(gpmCommunicatorMessage.data, WebViewMessage.class);
        // Stays null for a scheme with no case, such as a command scheme sent synchronously; the
        // receiver returns that null as is.
        GpmCommunicatorMessage response = null;

        switch (webViewMessage.scheme) {
            case ApiScheme.CAN_GO_BACK:
                // Query calls take no activity, unlike the commands, and read the state of
                // GpmWebView directly.
                response = getBooleanMessage(
                        GpmWebView.canGoBack()
                );
                break;
            case ApiScheme.CAN_GO_FORWARD:
                response = getBooleanMessage(
                        GpmWebView.canGoForward()
                );
                break;
            case ApiScheme.GET_WIDTH:
                // Width, height, x and y each travel back as plain decimal text built by
                // getIntegerMessage.
                response = getIntegerMessage(GpmWebView.getWidth());
                break;
            case ApiScheme.GET_HEIGHT:
                response = getIntegerMessage(GpmWebView.getHeight());
                break;
            case ApiScheme.GET_X:
                response = getIntegerMessage(GpmWebView.getX());
                break;
            case ApiScheme.GET_Y:
                response = getIntegerMessage(GpmWebView.getY());
                break;
            case ApiScheme.IS_ACTIVE:
                response = getBooleanMessage(
                        GpmWebView.isActive()
                );
                break;
        }

        return response;
    }

    /**
     * Set file download path. Does nothing.
     */
    public void setFileDownloadPath() {
    }

    /**
     * Set margins.
     * @param webViewMessage Web view message.
     */
    public void setMargins(WebViewMessage webViewMessage) {
        // Decodes {"left":..,"top":..,"right":..,"bottom":..}. Any key that is absent leaves its
        // int field at 0, which becomes a zero margin.
        Margins margins = new Gson().fromJson(webViewMessage.data, Margins.class);
        GpmWebView.setMargins(
                UnityPlayer.currentActivity,
                margins.left,
                margins.top,
                margins.right,
                margins.bottom
        );
    }

    /**
     * Set position.
     * @param webViewMessage Web view message.
     */
    public void setPosition(WebViewMessage webViewMessage) {
        Position position = new Gson().fromJson(webViewMessage.data, Position.class);
        // Passes x before y; absent keys decode as 0.
        GpmWebView.setPosition(UnityPlayer.currentActivity, position.x, position.y);
    }

    /**
     * Set size.
     * @param webViewMessage Web view message.
     */
    public void setSize(WebViewMessage webViewMessage) {
        // Passes width before height, in that order.
        Size size = new Gson().fromJson(webViewMessage.data, Size.class);
        GpmWebView.setSize(UnityPlayer.currentActivity, size.width, size.height);
    }

    /**
     * Show html file.
     * @param webViewMessage Web view message.
     */
    public void showHtmlFile(WebViewMessage webViewMessage) {
        // Decodes the full ShowWebView payload, whose configuration is then turned into a
        // GpmWebViewConfiguration and whose data is passed as this command's content argument.
        ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);

        GpmWebView.showHtmlFile(
                UnityPlayer.currentActivity,
                showWebView.data,
                getConfiguration(showWebView),
                showWebView.schemeList,
                new GpmWebViewCallback() {
                    // The callback captures the request's webViewMessage. Every event raised later
                    // by this view therefore carries the callback id of the request that opened
                    // it, which lets the sender match events to calls.
                    @Override
                    public void onEvent(
                            GpmWebViewCallbackType gpmWebViewCallbackType,
                            String s,
                            GpmWebViewException e
                    ) {
                        // The event type is sent as its ordinal and the event's string and
                        // exception pass through unchanged.
                        SendWebViewMessage(
                                webViewMessage.callback,
                                gpmWebViewCallbackType.ordinal(),
                                s,
                                e
                        );
                    }
                }
        );
    }

    /**
     * Show html string.
     * @param webViewMessage Web view message.
     */
    public void showHtmlString(WebViewMessage webViewMessage) {
        // Same flow as showHtmlFile; only the GpmWebView entry point differs, so data is handed to
        // showHtmlString.
        ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);

        GpmWebView.showHtmlString(
                UnityPlayer.currentActivity,
                showWebView.data,
                getConfiguration(showWebView),
                showWebView.schemeList,
                new GpmWebViewCallback() {
                    @Override
                    public void onEvent(
                            GpmWebViewCallbackType gpmWebViewCallbackType,
                            String s,
                            GpmWebViewException e
                    ) {
                        SendWebViewMessage(
                                webViewMessage.callback,
                                gpmWebViewCallbackType.ordinal(),
                                s,
                                e
                        );
                    }
                }
        );
    }

    /**
     * Show safe browsing.
     * @param webViewMessage Web view message.
     */
    public void showSafeBrowsing(WebViewMessage webViewMessage) {
        // Decodes a ShowSafeBrowsing payload: a url plus a small color configuration, rather than
        // the full Configuration.
        ShowSafeBrowsing showSafeBrowsing = new Gson().fromJson(webViewMessage.data, ShowSafeBrowsing.class);
        // Built before the configuration. Even so, a color that fails to parse throws before
        // showSafeBrowsing is called, so no event is ever sent for that request.
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback() {
            @Override
            public void onEvent(
                    GpmWebViewCallbackType gpmWebViewCallbackType,
                    String s,
                    GpmWebViewException e
            ) {
                SendWebViewMessage(
                        webViewMessage.callback,
                        gpmWebViewCallbackType.ordinal(),
                        s,
                        e
                );
            }
        };
        // Only navigationBarColor is applied, through Color.parseColor, with the same format rules
        // as getConfiguration.
        GpmSafeBrowsingConfiguration gpmSafeBrowsingConfiguration = new GpmSafeBrowsingConfiguration.Builder()
                .navigationBarColor(Color.parseColor(showSafeBrowsing.configuration.navigationBarColor))
                .build();
        GpmWebView.showSafeBrowsing(UnityPlayer.currentActivity, showSafeBrowsing.url, gpmSafeBrowsingConfiguration, webViewCallback);
    }

    /**
     * Show url.
     * @param webViewMessage Web view message.
     */
    public void showUrl(WebViewMessage webViewMessage) {
        // Same flow as showHtmlFile, with data handed to showUrl together with the decoded
        // configuration and scheme list.
        ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);

        GpmWebView.showUrl(
                UnityPlayer.currentActivity,
                showWebView.data,
                getConfiguration(showWebView),
                showWebView.schemeList,
                new GpmWebViewCallback() {
                    @Override
                    public void onEvent(
                            GpmWebViewCallbackType gpmWebViewCallbackType,
                            String s,
                            GpmWebViewException e
                    ) {
                        SendWebViewMessage(
                                webViewMessage.callback,
                                gpmWebViewCallbackType.ordinal(),
                                s,
                                e
                        );
                    }
                }
        );
    }

    /**
     * Show web browser.
     * @param webViewMessage Web view message.
     */
    public void showWebBrowser(WebViewMessage webViewMessage) {
        ShowWebBrowser showWebBrowser = new Gson().fromJson(webViewMessage.data, ShowWebBrowser.class);
        // Opens the url through openWebBrowser without a callback, so the sender gets no events
        // back for this request.
        GpmWebView.openWebBrowser(UnityPlayer.currentActivity, showWebBrowser.url);
    }

    /**
     * Request scheme strings. They are compile-time constants so the dispatch switches can use
     * them as case labels, and they must match the sender's strings exactly. Only CAN_GO_BACK,
     * CAN_GO_FORWARD, GET_WIDTH, GET_HEIGHT, GET_X, GET_Y and IS_ACTIVE are answered by
     * onSyncMessage; the rest go through onAsyncMessage.
     */
    public class ApiScheme {
        public static final String CAN_GO_BACK = "gpmwebview://canGoBack";
        public static final String CAN_GO_FORWARD = "gpmwebview://canGoForward";
        public static final String CLOSE = "gpmwebview://close";
        public static final String EXECUTE_JAVASCRIPT = "gpmwebview://executeJavaScript";
        public static final String GET_HEIGHT = "gpmwebview://getHeight";
        public static final String GET_WIDTH = "gpmwebview://getWidth";
        public static final String GET_X = "gpmwebview://getX";
        public static final String GET_Y = "gpmwebview://getY";
        public static final String GO_BACK = "gpmwebview://goBack";
        public static final String GO_FORWARD = "gpmwebview://goForward";
        public static final String IS_ACTIVE = "gpmwebview://isActive";
        public static final String SET_FILE_DOWNLOAD_PATH = "gpmwebview://setFileDownloadPath";
        public static final String SET_MARGINS = "gpmwebview://setMargins";
        public static final String SET_POSITION = "gpmwebview://setPosition";
        public static final String SET_SIZE = "gpmwebview://setSize";
        public static final String SHOW_HTML_FILE = "gpmwebview://showHtmlFile";
        public static final String SHOW_HTML_STRING = "gpmwebview://showHtmlString";
        public static final String SHOW_SAFE_BROWSING = "gpmwebview://showSafeBrowsing";
        public static final String SHOW_URL = "gpmwebview://showUrl";
        public static final String SHOW_WEB_BROWSER = "gpmwebview://showWebBrowser";

        private ApiScheme() {}
    }

    /**
     * Single scheme placed on every outgoing event by SendWebViewMessage.
     */
    public class CallbackScheme {
        public static final String WEBVIEW_CALLBACK = "gpmwebview://webViewCallback";

        private CallbackScheme() {}
    }

    /**
     * Gson fills these fields by name, so each field name is also a JSON key. Renaming one leaves
     * its value at the Java default without any error.
     */
    public class Configuration {
        public String addJavascript;
        public String backgroundColor;
        public boolean hasMargins;
        public boolean hasPosition;
        public boolean hasSize;
        public boolean isBackButtonCloseCallbackUsed;
        public boolean isBackButtonVisible;
        public boolean isClearCache;
        public boolean isClearCookie;
        public boolean isCloseButtonVisible;
        public boolean isForwardButtonVisible;
        public boolean isNavigationBarVisible;
        public int marginsBottom;
        public int marginsLeft;
        public int marginsRight;
        public int marginsTop;
        public String navigationBarColor;
        /**
         * Passed to the builder as a raw int with no mapping here.
         */
        public int orientation;
        public int positionX;
        public int positionY;
        /**
         * Handed to the builder by getConfiguration. It is separate from ShowWebView.schemeList,
         * which is passed straight to the show call.
         */
        public List<String> schemeCommandList;
        public int sizeHeight;
        public int sizeWidth;
        /**
         * Read as an index into GpmWebViewStyle.values() rather than as a name.
         */
        public int style;
        public boolean supportMultipleWindows;
        public String title;
        public String userAgentString;

        private Configuration() {}
    }

    /**
     * Payload of the safe browsing command's configuration. Its colors are strings for
     * Color.parseColor, like those in Configuration.
     */
    public class ConfigurationSafeBrowsing {
        public String navigationBarColor;
        public String navigationTextColor;

        private ConfigurationSafeBrowsing() {}
    }

    public class ExecuteJavaScript {
        public String script;

        private ExecuteJavaScript() {}
    }

    /**
     * Decoded by setMargins and handed on in left, top, right, bottom order.
     */
    public class Margins {
        public int bottom;
        public int left;
        public int right;
        public int top;

        private Margins() {}
    }

    public class Position {
        public int x;
        public int y;

        private Position() {}
    }

    public class ShowSafeBrowsing {
        public ConfigurationSafeBrowsing configuration;
        public String url;

        private ShowSafeBrowsing() {}
    }

    public class ShowWebBrowser {
        public String url;

        private ShowWebBrowser() {}
    }

    /**
     * Payload shared by the three show commands. data carries the content argument for whichever
     * of showUrl, showHtmlString or showHtmlFile is called, and configuration feeds
     * getConfiguration.
     */
    public class ShowWebView {
        public Configuration configuration;
        public String data;
        public List<String> schemeList;
        public int callback = -1;

        private ShowWebView() {}
    }

    /**
     * Decoded by setSize; width and height are passed through unchanged.
     */
    public class Size {
        public int height;
        public int width;

        private Size() {}
    }
}
