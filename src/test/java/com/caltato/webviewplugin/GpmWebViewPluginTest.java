/*
 * Drives GpmWebViewPlugin under Robolectric the way Unity does. Each test builds a JSON request,
 * passes it through GpmCommunicatorPlugin and lets the main looper run. It then checks the web
 * view's shadow, the activity's views, the started intents and the callback messages the host
 * collected. setUp sets UnityPlayer.currentActivity before constructing the plug-in and installs a
 * host that parses each outgoing message into messages, in arrival order. Commands go async and
 * are followed by idle(); queries go sync and answer as strings.
 */
package com.caltato.webviewplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmWebView;
import com.caltato.webview.GpmWebViewCallbackType;
import com.caltato.webview.GpmWebViewErrorCode;
import com.caltato.webview.GpmWebViewException;
import com.caltato.webview.R;
import com.caltato.webviewplugin.GpmWebViewPlugin.ApiScheme;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Requests go as Unity sends them: through the communicator to GpmWebViewPlugin. */
@RunWith(RobolectricTestRunner.class)
public class GpmWebViewPluginTest {
    private static final String URL = "https://example.com/";
    private final Gson gson = new Gson();
    /**
     * Filled by the host installed in setUp; last() and the index-based checks read it.
     */
    private final List<WebViewMessage> messages = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views the plug-in adds
        // can be found by id.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is set before the plug-in is constructed, the same order UnityHost uses.
        UnityPlayer.currentActivity = activity;
        new GpmWebViewPlugin();
        // Every outgoing message is parsed, with none filtered, so tests that count messages see
        // each one.
        GpmCommunicatorPlugin.setHost(m -> messages.add(gson.fromJson(m.data, WebViewMessage.class)));
    }

    @After
    public void tearDown() {
        // Closes whatever a test left open and drains the looper, so the next test starts with no
        // web view.
        GpmWebView.close(activity);
        idle();
    }

    private static void idle() {
        // Tests idle after each request or web view callback before checking its effect, since the
        // resulting work runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The base configuration: the builder's default colors written as hex strings, and all bar
     * buttons visible. Each call returns a fresh object, so tests can add properties to it freely.
     */
    private static JsonObject configuration() {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("backgroundColor", "#FFFFFF");
        configuration.addProperty("navigationBarColor", "#4B96E6");
        configuration.addProperty("isNavigationBarVisible", true);
        configuration.addProperty("isBackButtonVisible", true);
        configuration.addProperty("isForwardButtonVisible", true);
        configuration.addProperty("isCloseButtonVisible", true);
        return configuration;
    }

    /**
     * The payload goes under data as a nested JSON string, not an object. The callback id comes
     * back in every message that answers this request.
     */
    private static GpmCommunicatorMessage request(String scheme, JsonObject data, int callback) {
        JsonObject request = new JsonObject();
        request.addProperty("scheme", scheme);
        request.addProperty("data", data == null ? null : data.toString());
        request.addProperty("callback", callback);
        return new GpmCommunicatorMessage("GPM_WEBVIEW", request.toString(), "");
    }

    /**
     * Payload of the SHOW_* requests: the URL, HTML string or file path under data, beside the
     * configuration object.
     */
    private static JsonObject show(String data, JsonObject configuration) {
        JsonObject show = new JsonObject();
        show.addProperty("data", data);
        show.add("configuration", configuration);
        return show;
    }

    private static JsonObject json(String key, Object value) {
        return put(key, value, new JsonObject());
    }

    /**
     * put adds to an existing object and returns it, so nested payloads read inside out. For
     * example, put("y", 20, json("x", 10)) gives {"x":10,"y":20}.
     */
    private static JsonObject put(String key, Object value, JsonObject object) {
        object.add(key, new Gson().toJsonTree(value));
        return object;
    }

    /**
     * The looper is drained before returning, so a test can assert straight after send.
     */
    private void send(String scheme, JsonObject data, int callback) {
        GpmCommunicatorPlugin.requestAsync(request(scheme, data, callback));
        idle();
    }

    /**
     * Callback id 7 is the default. Tests that need to match a message to its request pass their
     * own id.
     */
    private void send(String scheme, JsonObject data) {
        send(scheme, data, 7);
    }

    private void showUrl(JsonObject configuration) {
        send(ApiScheme.SHOW_URL, show(URL, configuration));
    }

    /**
     * Queries carry no payload and callback 0. The answer's data is the value as text, such as
     * "true" or "10".
     */
    private String query(String scheme) {
        return GpmCommunicatorPlugin.requestSync(request(scheme, null, 0)).data;
    }

    /**
     * Null when no view is open, which tests use to check that a refusal or a close left nothing
     * on screen.
     */
    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private WebChromeClient chromeClient() {
        return shadowOf(webView()).getWebChromeClient();
    }

    /**
     * Throws IndexOutOfBoundsException when no message has arrived yet.
     */
    private WebViewMessage last() {
        return messages.get(messages.size() - 1);
    }

    private void assertLast(GpmWebViewCallbackType type, String data) {
        // Callback types travel as enum ordinals, so the expected value is the ordinal.
        assertEquals(Integer.valueOf(type.ordinal()), last().callbackType);
        assertEquals(data, last().data);
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Pops the next intent the application started, or null if there is none. Each call consumes
     * one, so read it once per expected launch.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showUrlLoadsTheUrlAndSendsOpen() {
        showUrl(configuration());

        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(1, messages.size());
        WebViewMessage open = messages.get(0);
        // Callback messages carry this scheme, the request's callback id and the type ordinal;
        // error stays null on success.
        assertEquals("gpmwebview://webViewCallback", open.scheme);
        assertEquals(Integer.valueOf(7), open.callback);
        assertEquals(Integer.valueOf(GpmWebViewCallbackType.OPEN.ordinal()), open.callbackType);
        assertNull(open.error);
    }

    @Test
    public void showHtmlStringLoadsTheString() {
        send(ApiScheme.SHOW_HTML_STRING, show("<p>Hi</p>", configuration()));

        // HTML strings go through loadDataWithBaseURL rather than loadUrl.
        assertEquals("<p>Hi</p>", shadowOf(webView()).getLastLoadDataWithBaseURL().data);
        assertLast(GpmWebViewCallbackType.OPEN, null);
    }

    @Test
    public void showHtmlFileLoadsTheAsset() {
        send(ApiScheme.SHOW_HTML_FILE, show("file:///android_asset/index.html", configuration()));

        assertEquals("file:///android_asset/index.html", shadowOf(webView()).getLastLoadedUrl());
        assertLast(GpmWebViewCallbackType.OPEN, null);
    }

    @Test
    public void showRefusesBadInputWithInvalidUrl() throws Exception {
        // Each refusal has its own callback id, so the loop below can pair messages with requests.
        // The cases are: no scheme, https with no host, empty HTML, a file outside android_asset,
        // and a non-http safe-browsing URL.
        send(ApiScheme.SHOW_URL, show("example.com", configuration()), 1);
        send(ApiScheme.SHOW_URL, show("https://", configuration()), 2);
        send(ApiScheme.SHOW_HTML_STRING, show("", configuration()), 3);
        send(ApiScheme.SHOW_HTML_FILE, show("file:///sdcard/index.html", configuration()), 4);
        send(ApiScheme.SHOW_SAFE_BROWSING, put("url", "ftp://example.com/", json("configuration",
                json("navigationBarColor", "#000000"))), 5);

        assertEquals(5, messages.size());
        for (int i = 0; i < 5; i++) {
            WebViewMessage message = messages.get(i);
            assertEquals(Integer.valueOf(i + 1), message.callback);
            assertEquals(Integer.valueOf(GpmWebViewCallbackType.OPEN.ordinal()), message.callbackType);
            // error holds the exception as a JSON string with code and domain keys.
            assertEquals(GpmWebViewErrorCode.INVALID_URL.getValue(), new JSONObject(message.error).getInt("code"));
        }
        // Show refusals name WebViewManager as the domain, while the safe-browsing refusal uses
        // WebViewSafeBrowsing's own tag.
        assertEquals("WebViewManager", new JSONObject(messages.get(0).error).getString("domain"));
        // Nothing was added to the activity, no Custom Tab was started and the plug-in reports no
        // open view.
        assertNull(webView());
        assertNull(nextStarted());
        assertEquals("false", query(ApiScheme.IS_ACTIVE));
    }

    @Test
    public void secondShowIsRefusedAndTheFirstKeepsItsCallback() throws Exception {
        showUrl(configuration());
        // The refusal answers callback 8 with ALREADY_OPEN, and the open view still shows the
        // first URL.
        send(ApiScheme.SHOW_URL, show("https://other.example.com/", configuration()), 8);

        assertEquals(Integer.valueOf(8), last().callback);
        assertEquals(GpmWebViewErrorCode.ALREADY_OPEN.getValue(), new JSONObject(last().error).getInt("code"));
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());

        send(ApiScheme.CLOSE, null);
        // The first view's close still reports under callback 7, so the refused request did not
        // take over its callback.
        assertEquals(Integer.valueOf(7), last().callback);
        assertLast(GpmWebViewCallbackType.CLOSE, null);
    }

    @Test
    public void closeRemovesTheViewAndSendsClose() {
        showUrl(configuration());
        assertEquals("true", query(ApiScheme.IS_ACTIVE));

        send(ApiScheme.CLOSE, null);

        assertLast(GpmWebViewCallbackType.CLOSE, null);
        assertNull(webView());
        assertEquals("false", query(ApiScheme.IS_ACTIVE));
    }

    @Test
    public void executeJavaScriptSendsTheResult() {
        showUrl(configuration());

        send(ApiScheme.EXECUTE_JAVASCRIPT, json("script", "1 + 1"));
        // The shadow runs no script. The test hands a result to the stored callback, which the
        // plug-in turns into an EXECUTE_JAVASCRIPT message.
        assertEquals("1 + 1", shadowOf(webView()).getLastEvaluatedJavascript());
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("2");

        assertLast(GpmWebViewCallbackType.EXECUTE_JAVASCRIPT, "2");
    }

    @Test
    public void historyMovesAndDimsTheButtonsThatCannotAct() {
        showUrl(configuration());
        View back = activity.findViewById(R.id.back_button);
        View forward = activity.findViewById(R.id.forward_button);
        assertEquals("false", query(ApiScheme.CAN_GO_BACK));
        // A button that cannot act is dimmed to alpha 0.3, otherwise 1.0. History is empty on
        // open, so back starts dimmed.
        assertEquals(0.3f, back.getAlpha(), 0f);

        shadowOf(webView()).pushEntryToHistory("https://example.com/1");
        shadowOf(webView()).pushEntryToHistory("https://example.com/2");
        // Two entries allow a step back but none forward. The button state is rechecked on a page
        // event, so the test raises onPageStarted by hand.
        client().onPageStarted(webView(), "https://example.com/2", null);
        idle();
        assertEquals("true", query(ApiScheme.CAN_GO_BACK));
        assertEquals("false", query(ApiScheme.CAN_GO_FORWARD));
        assertEquals(1.0f, back.getAlpha(), 0f);
        assertEquals(0.3f, forward.getAlpha(), 0f);

        send(ApiScheme.GO_BACK, null);
        // GO_BACK calls goBack once. The shadow loads no page, so the test raises onPageFinished
        // itself before checking forward.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        client().onPageFinished(webView(), "https://example.com/1");
        idle();
        assertEquals("true", query(ApiScheme.CAN_GO_FORWARD));

        send(ApiScheme.GO_FORWARD, null);
        assertEquals(1, shadowOf(webView()).getGoForwardInvocations());
        client().onPageFinished(webView(), "https://example.com/2");
        // Bar clicks move history too, counted on top of the requests above, and report GO_BACK or
        // GO_FORWARD to Unity.
        click(R.id.back_button);
        assertEquals(2, shadowOf(webView()).getGoBackInvocations());
        assertLast(GpmWebViewCallbackType.GO_BACK, null);
        click(R.id.forward_button);
        assertEquals(2, shadowOf(webView()).getGoForwardInvocations());
        assertLast(GpmWebViewCallbackType.GO_FORWARD, null);
    }

    @Test
    public void geometryRequestsMoveAndSizeTheView() {
        showUrl(configuration());

        // Position and size set in separate requests are read back unchanged.
        send(ApiScheme.SET_POSITION, put("y", 20, json("x", 10)));
        send(ApiScheme.SET_SIZE, put("height", 100, json("width", 200)));
        assertEquals("10", query(ApiScheme.GET_X));
        assertEquals("20", query(ApiScheme.GET_Y));
        assertEquals("200", query(ApiScheme.GET_WIDTH));
        assertEquals("100", query(ApiScheme.GET_HEIGHT));

        JsonObject margins = put("top", 6, put("right", 7, put("bottom", 8, json("left", 5))));
        // Margins replace the position and size. x and y become left and top, the width is the
        // display width minus 5+7=12 and the height the display height minus 6+8=14.
        send(ApiScheme.SET_MARGINS, margins);
        DisplayMetrics display = display();
        assertEquals("5", query(ApiScheme.GET_X));
        assertEquals("6", query(ApiScheme.GET_Y));
        assertEquals(Integer.toString(display.widthPixels - 12), query(ApiScheme.GET_WIDTH));
        assertEquals(Integer.toString(display.heightPixels - 14), query(ApiScheme.GET_HEIGHT));
    }

    private DisplayMetrics display() {
        DisplayMetrics display = new DisplayMetrics();
        // Real metrics give the full display size, the base the margin arithmetic is checked
        // against.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(display);
        return display;
    }

    private String popupGeometry(JsonObject configuration) {
        // Style 1 is the index of POPUP.
        configuration.addProperty("style", 1);
        showUrl(configuration);
        // All four values are read before the close, which leaves the next call free to open
        // again.
        String geometry = query(ApiScheme.GET_X) + "," + query(ApiScheme.GET_Y) + ","
                + query(ApiScheme.GET_WIDTH) + "," + query(ApiScheme.GET_HEIGHT);
        send(ApiScheme.CLOSE, null);
        return geometry;
    }

    @Test
    public void popupTakesItsGeometryFromTheConfiguration() {
        DisplayMetrics display = display();
        int width = display.widthPixels;
        int height = display.heightPixels;

        // With no geometry set, a pop-up is inset by 50 on each side: x and y are 50, and the size
        // is width - 100 by height - 100.
        assertEquals("50,50," + (width - 100) + "," + (height - 100), popupGeometry(configuration()));

        JsonObject placed = configuration();
        placed.addProperty("hasPosition", true);
        placed.addProperty("positionX", 10);
        placed.addProperty("positionY", 20);
        placed.addProperty("hasSize", true);
        placed.addProperty("sizeWidth", 150);
        placed.addProperty("sizeHeight", 120);
        assertEquals("10,20,150,120", popupGeometry(placed));

        JsonObject margins = configuration();
        margins.addProperty("hasMargins", true);
        margins.addProperty("marginsLeft", 5);
        margins.addProperty("marginsTop", 6);
        margins.addProperty("marginsRight", 7);
        margins.addProperty("marginsBottom", 8);
        // Margins shrink the display as in the geometry request test: 12 off the width and 14 off
        // the height.
        assertEquals("5,6," + (width - 12) + "," + (height - 14), popupGeometry(margins));

        // Margins at least as large as the display would give a negative size, for example width -
        // (5 + width) = -5. This case instead expects the full display size at x 5 and y 6.
        margins.addProperty("marginsRight", width);
        margins.addProperty("marginsBottom", height);
        assertEquals("5,6," + width + "," + height, popupGeometry(margins));
    }

    @Test
    public void showWebBrowserStartsTheBrowser() {
        send(ApiScheme.SHOW_WEB_BROWSER, json("url", URL));

        // The web-browser request starts a plain ACTION_VIEW intent carrying the URL.
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(URL), intent.getData());
    }

    @Test
    public void showSafeBrowsingOpensACustomTabWithTheBarColour() {
        send(ApiScheme.SHOW_SAFE_BROWSING, put("url", URL, json("configuration",
                json("navigationBarColor", "#112233"))));

        Intent intent = nextStarted();
        assertEquals(Uri.parse(URL), intent.getData());
        // EXTRA_SESSION marks a Custom Tab launch. The bar color arrives as an int extra parsed
        // from the hex string.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(Color.parseColor("#112233"),
                intent.getIntExtra(CustomTabsIntent.EXTRA_NAVIGATION_BAR_COLOR, 0));
        assertLast(GpmWebViewCallbackType.OPEN, null);
    }

    @Test
    public void pageEventsAreSentAndTheTitleAndScriptFollowThePage() {
        JsonObject configuration = configuration();
        configuration.addProperty("addJavascript", "init()");
        showUrl(configuration);

        client().onPageStarted(webView(), "https://example.com/a", null);
        assertLast(GpmWebViewCallbackType.PAGE_STARTED, "https://example.com/a");
        client().onPageFinished(webView(), "https://example.com/a");
        assertLast(GpmWebViewCallbackType.PAGE_LOAD, "https://example.com/a");
        // The configured script is evaluated after onPageFinished, once the PAGE_LOAD message for
        // that URL has gone out.
        assertEquals("init()", shadowOf(webView()).getLastEvaluatedJavascript());

        // With no configured title, the page title reaches the title view once the looper is
        // drained.
        chromeClient().onReceivedTitle(webView(), "Page A");
        idle();
        assertEquals("Page A", activity.<TextView>findViewById(R.id.title_view).getText().toString());
    }

    @Test
    public void pagePermissionsWaitForTheUserAndFullscreenVideoEnds() {
        showUrl(configuration());
        List<String[]> granted = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(URL); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.add(resources); }
            public void deny() { granted.add(null); }
        };

        // The request stays unanswered until the user picks in a dialog. Negative denies it,
        // recorded here as null, and positive grants exactly the requested resources.
        chromeClient().onPermissionRequest(request);
        assertTrue(granted.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, granted.size());
        assertNull(granted.get(0));
        chromeClient().onPermissionRequest(request);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(request.getResources(), granted.get(1));

        List<String> hidden = new ArrayList<>();
        // Hiding the custom view calls the callback given with it exactly once.
        chromeClient().onShowCustomView(new View(activity), () -> hidden.add("hidden"));
        chromeClient().onHideCustomView();
        assertEquals(List.of("hidden"), hidden);
    }

    private JsonObject schemes(String... commands) {
        JsonObject configuration = configuration();
        configuration.add("schemeCommandList", gson.toJsonTree(commands));
        JsonObject show = show(URL, configuration);
        show.add("schemeList", gson.toJsonTree(List.of("myapp://")));
        return show;
    }

    @Test
    public void customSchemeIsSentAndRunsItsCommands() {
        send(ApiScheme.SHOW_URL, schemes("myapp://|executeJavascript|hello()",
                "myapp://|loadUrl|https://example.com/next"));

        // A link in the custom scheme is not loaded. messages[1], after OPEN, is a SCHEME event
        // with the full link, and both matching commands run.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "myapp://open?id=1"));
        idle();

        assertEquals("hello()", shadowOf(webView()).getLastEvaluatedJavascript());
        assertEquals("https://example.com/next", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(Integer.valueOf(GpmWebViewCallbackType.SCHEME.ordinal()), messages.get(1).callbackType);
        assertEquals("myapp://open?id=1", messages.get(1).data);
    }

    @Test
    public void schemeCommandsSkipBadEntriesAndOtherSchemes() {
        // The four commands are: no action, another scheme, executeJavascript with no argument,
        // and close, which needs no argument. Only the close takes effect.
        send(ApiScheme.SHOW_URL, schemes("myapp://", "other://|loadUrl|https://example.com/other",
                "myapp://|executeJavascript", "myapp://|close"));
        WebView webView = webView();

        assertFalse(client().shouldOverrideUrlLoading(webView, "https://example.com/page"));
        assertEquals(1, messages.size());
        assertTrue(client().shouldOverrideUrlLoading(webView, "MyApp://x"));
        idle();

        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertLast(GpmWebViewCallbackType.CLOSE, null);
        assertEquals("false", query(ApiScheme.IS_ACTIVE));
    }

    @Test
    public void otherLinksStartTheirActivity() {
        showUrl(configuration());

        // The intent: link is turned into the market page of its package, as the started intent's
        // data shows.
        assertTrue(client().shouldOverrideUrlLoading(webView(),
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals(Uri.parse("market://details?id=com.example.scanner"), nextStarted().getData());
        assertTrue(client().shouldOverrideUrlLoading(webView(), "market://details?id=com.example.app"));
        assertEquals(Uri.parse("market://details?id=com.example.app"), nextStarted().getData());
        // A tel: link starts an ACTION_VIEW intent on the link itself.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "tel:123"));
        Intent tel = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals(Uri.parse("tel:123"), tel.getData());
    }

    @Test
    public void backKeyGoesBackThenClosesTheView() {
        showUrl(configuration());
        shadowOf(webView()).pushEntryToHistory("https://example.com/1");
        shadowOf(webView()).pushEntryToHistory("https://example.com/2");

        // Two entries allow one step back. The second press finds no history left and closes the
        // view.
        pressBack();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertLast(GpmWebViewCallbackType.GO_BACK, null);

        pressBack();
        assertLast(GpmWebViewCallbackType.CLOSE, null);
        assertNull(webView());
    }

    @Test
    public void backKeyReportsBackButtonCloseWhenAsked() {
        JsonObject configuration = configuration();
        configuration.addProperty("isBackButtonCloseCallbackUsed", true);
        showUrl(configuration);

        // With isBackButtonCloseCallbackUsed, back only reports BACK_BUTTON_CLOSE and leaves the
        // view open.
        pressBack();

        assertLast(GpmWebViewCallbackType.BACK_BUTTON_CLOSE, null);
        assertEquals("true", query(ApiScheme.IS_ACTIVE));
    }

    private WebView openWindow() {
        // onCreateWindow receives a message carrying a WebViewTransport. After idling, the new sub
        // view is read back from the transport.
        WebView.WebViewTransport transport = webView().new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chromeClient().onCreateWindow(webView(), false, true, message));
        idle();
        return transport.getWebView();
    }

    @Test
    public void multipleWindowsOpenAndCloseSubViews() {
        JsonObject configuration = configuration();
        configuration.addProperty("supportMultipleWindows", true);
        showUrl(configuration);

        WebView first = openWindow();
        assertLast(GpmWebViewCallbackType.MULTI_WINDOW_OPEN, null);
        // While a sub window is open, the close button closes that window rather than the main
        // view. It runs window.close() in it and reports MULTI_WINDOW_CLOSE.
        click(R.id.close_button);
        assertEquals("window.close();", shadowOf(first).getLastEvaluatedJavascript());
        assertLast(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE, null);

        WebView second = openWindow();
        // Back also closes the open sub window first, leaving the main view active.
        pressBack();
        assertEquals("window.close();", shadowOf(second).getLastEvaluatedJavascript());
        assertEquals("true", query(ApiScheme.IS_ACTIVE));

        // With no sub window left, the close button shuts the main view.
        click(R.id.close_button);
        assertLast(GpmWebViewCallbackType.CLOSE, null);
    }

    private IntentForResult showFileChooser(List<Uri[]> answers) {
        // createIntent supplies this intent, and the test checks that the plug-in starts exactly
        // it for a result.
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        assertTrue(chromeClient().onShowFileChooser(webView(), answers::add,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[0]; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return chooser; }
                }));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(chooser, started.intent);
        return started;
    }

    @Test
    public void fileChooserResultReachesThePage() {
        showUrl(configuration());
        List<Uri[]> answers = new ArrayList<>();
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");

        // A single pick comes back as the intent's data and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(showFileChooser(answers).intent, Activity.RESULT_OK,
                new Intent().setData(first));
        assertArrayEquals(new Uri[] {first}, answers.get(0));

        // A cancelled chooser answers null; a multiple choice answers every file.
        shadowOf(activity).receiveResult(showFileChooser(answers).intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        Intent multiple = new Intent();
        // Several picks arrive as ClipData items and are answered in their order.
        multiple.setClipData(ClipData.newRawUri("", first));
        multiple.getClipData().addItem(new ClipData.Item(second));
        shadowOf(activity).receiveResult(showFileChooser(answers).intent, Activity.RESULT_OK, multiple);
        assertArrayEquals(new Uri[] {first, second}, answers.get(2));
    }

    @Test
    public void downloadLinkGoesToDownloadManager() {
        showUrl(configuration());

        // The file name is taken from the Content-Disposition header and becomes the request
        // title.
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://example.com/file.pdf", "Agent",
                "attachment; filename=file.pdf", "application/pdf", 100);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("https://example.com/file.pdf"), shadowOf(request).getUri());
        assertEquals("file.pdf", shadowOf(request).getTitle().toString());

        // DownloadManager takes only http(s): a blob or data link is not handed on.
        shadowOf(webView()).getDownloadListener().onDownloadStart("blob:https://example.com/1", "Agent",
                "", "application/pdf", 100);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void configurationOrientationIsAppliedOnOpen() {
        JsonObject configuration = configuration();
        configuration.addProperty("orientation", 4);
        showUrl(configuration);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void setOrientationMapsThePluginValues() {
        showUrl(configuration());

        // Called on GpmWebView directly, not through the communicator; the test idles before
        // reading the requested orientation.
        GpmWebView.setOrientation(activity, 12);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        GpmWebView.setOrientation(activity, 5);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void configurationSetsUpTheViewAndTheBar() {
        // A cookie is stored first so that isClearCookie can be seen to remove it.
        CookieManager.getInstance().setCookie(URL, "id=1");
        JsonObject configuration = configuration();
        configuration.addProperty("isClearCookie", true);
        configuration.addProperty("isClearCache", true);
        configuration.addProperty("backgroundColor", "#102030");
        configuration.addProperty("userAgentString", "Agent/1");
        configuration.addProperty("navigationBarColor", "#112233");
        configuration.addProperty("isBackButtonVisible", false);
        configuration.addProperty("isCloseButtonVisible", false);
        configuration.addProperty("title", "Configured");
        showUrl(configuration);

        assertNull(CookieManager.getInstance().getCookie(URL));
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertEquals(Color.parseColor("#102030"), shadowOf(webView()).getBackgroundColor());
        assertEquals("Agent/1", webView().getSettings().getUserAgentString());
        View bar = activity.findViewById(R.id.navigation_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.back_button).getVisibility());
        // Only the hidden buttons change, and forward keeps its default visibility.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forward_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.close_button).getVisibility());
        chromeClient().onReceivedTitle(webView(), "Page");
        idle();
        // A configured title wins over a page title received later.
        assertEquals("Configured", activity.<TextView>findViewById(R.id.title_view).getText().toString());
    }

    @Test
    public void setFileDownloadPathIsAcceptedWithoutEffect() {
        showUrl(configuration());

        send(ApiScheme.SET_FILE_DOWNLOAD_PATH, json("path", "/sdcard"));

        // The path request sends no message, so the only one in the list is the OPEN from showUrl.
        assertEquals(1, messages.size());
        assertEquals("true", query(ApiScheme.IS_ACTIVE));
    }

    @Test
    public void showWithoutConfigurationUsesTheDefaults() {
        List<GpmWebViewCallbackType> events = new ArrayList<>();
        // With a null configuration, the defaults apply, as the navigation bar's default
        // visibility shows.
        GpmWebView.showUrl(activity, URL, null, null, (type, data, error) -> events.add(type));
        idle();

        assertEquals(List.of(GpmWebViewCallbackType.OPEN), events);
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_bar).getVisibility());
    }

    /**
     * An exception whose cause is itself; its JSON must end without a nested error.
     */
    static class SelfCaused extends Exception {
        @Override
        public synchronized Throwable getCause() {
            return this;
        }
    }

    @Test
    public void exceptionJsonNestsItsCauses() throws Exception {
        GpmWebViewException inner = new GpmWebViewException("Inner", GpmWebViewErrorCode.ALREADY_OPEN, "inner",
                new IOException("disk", new SelfCaused()));
        GpmWebViewException outer = new GpmWebViewException("Outer", GpmWebViewErrorCode.INVALID_URL, "outer", inner);

        // The exception's toString is its JSON: domain, code and message, with each cause nested
        // under error.
        JSONObject json = new JSONObject(outer.toString());
        assertEquals("Outer", json.getString("domain"));
        assertEquals(1, json.getInt("code"));
        assertEquals("outer", json.getString("message"));
        JSONObject nested = json.getJSONObject("error");
        assertEquals("Inner", nested.getString("domain"));
        assertEquals(2, nested.getInt("code"));
        JSONObject io = nested.getJSONObject("error");
        // A cause that is not a GpmWebViewException gets its class's toString as the domain and
        // code -1.
        assertEquals("class java.io.IOException", io.getString("domain"));
        assertEquals(-1, io.getInt("code"));
        assertEquals("disk", io.getString("message"));
        JSONObject self = io.getJSONObject("error");
        assertEquals(SelfCaused.class.toString(), self.getString("domain"));
        assertFalse(self.has("error"));
        // The detail code and domain come from inner, outer's cause, not from outer itself.
        assertEquals(2, outer.getDetailCode());
        assertEquals("Inner", outer.getDetailDomain());
    }
}
