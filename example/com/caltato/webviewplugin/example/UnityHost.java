package com.caltato.webviewplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webviewplugin.GpmWebViewPlugin;
import com.caltato.webviewplugin.GpmWebViewPlugin.ApiScheme;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

/**
 * Does Unity's part for the plug-in, under Robolectric: sets the Activity, constructs the plug-in
 * and sends it each request of the file named by -Drequests (one request JSON a line), queries
 * sync and commands async, printing every answer and every message that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final Set<String> QUERIES = Set.of(
            ApiScheme.CAN_GO_BACK, ApiScheme.CAN_GO_FORWARD, ApiScheme.GET_HEIGHT,
            ApiScheme.GET_WIDTH, ApiScheme.GET_X, ApiScheme.GET_Y, ApiScheme.IS_ACTIVE);

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new GpmWebViewPlugin();
        GpmCommunicatorPlugin.setHost(message -> System.out.println("message: " + message.data));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("request: " + line);
            GpmCommunicatorMessage request = new GpmCommunicatorMessage("GPM_WEBVIEW", line, "");
            if (QUERIES.contains(new Gson().fromJson(line, WebViewMessage.class).scheme)) {
                System.out.println("answer: " + GpmCommunicatorPlugin.requestSync(request).data);
            } else {
                GpmCommunicatorPlugin.requestAsync(request);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
