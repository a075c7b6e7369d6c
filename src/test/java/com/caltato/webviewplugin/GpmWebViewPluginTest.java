package com.caltato.webviewplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmWebView;
import com.caltato.webview.R;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpmWebViewPluginTest {
    private final Gson gson = new Gson();
    private final List<WebViewMessage> messages = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        new GpmWebViewPlugin();
        GpmCommunicatorPlugin.setHost(m -> messages.add(gson.fromJson(m.data, WebViewMessage.class)));
    }

    @After
    public void tearDown() {
        GpmWebView.close(activity);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject configuration() {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("backgroundColor", "#FFFFFF");
        configuration.addProperty("navigationBarColor", "#4B96E6");
        configuration.addProperty("isNavigationBarVisible", true);
        configuration.addProperty("isCloseButtonVisible", true);
        return configuration;
    }

    private static GpmCommunicatorMessage request(String scheme, JsonObject data, int callback) {
        JsonObject request = new JsonObject();
        request.addProperty("scheme", scheme);
        request.addProperty("data", data == null ? null : data.toString());
        request.addProperty("callback", callback);
        return new GpmCommunicatorMessage("GPM_WEBVIEW", request.toString(), "");
    }

    private static JsonObject show(String data, JsonObject configuration) {
        JsonObject show = new JsonObject();
        show.addProperty("data", data);
        show.add("configuration", configuration);
        return show;
    }

    private void send(String scheme, JsonObject data) {
        GpmCommunicatorPlugin.requestAsync(request(scheme, data, 7));
        idle();
    }

    private String query(String scheme) {
        return GpmCommunicatorPlugin.requestSync(request(scheme, null, 0)).data;
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void showUrlLoadsTheUrlAndSendsOpen() {
        send(GpmWebViewPlugin.ApiScheme.SHOW_URL, show("https://example.com/", configuration()));

        assertEquals("https://example.com/", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(1, messages.size());
        WebViewMessage open = messages.get(0);
        assertEquals("gpmwebview://webViewCallback", open.scheme);
        assertEquals(Integer.valueOf(7), open.callback);
        assertEquals(Integer.valueOf(0), open.callbackType);
        assertNull(open.error);
        assertEquals("true", query(GpmWebViewPlugin.ApiScheme.IS_ACTIVE));
    }
}
