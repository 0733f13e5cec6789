package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone, run by JUnitCore under Robolectric (see README): starts the game-server
 * stand-in and WebViewActivity for the user id in the system property userid, then hands each page
 * call typed on standard input (a uniwebview:// URL a line) to the Activity and prints the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        HttpServer backend = GameServer.start(System.getProperty("server"));
        WebViewActivity activity = open(System.getProperty("userid"));
        WebView webView = webView(activity);
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String answer = call(webView, line.trim());
            System.out.println(activity.isFinishing() ? "finished" : answer == null ? "(no answer)" : answer);
        }
        backend.stop(0);
    }

    /** Starts the Activity as the game does, with the user id in the bundle extra "userid". */
    static WebViewActivity open(String userid) {
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        return Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("userid", bundle)).setup().get();
    }

    static WebView webView(WebViewActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Navigates the page to url; returns the script the Activity evaluates next, or null after 5 s. */
    static String call(WebView webView, String url) throws InterruptedException {
        ShadowWebView shadow = shadowOf(webView);
        ValueCallback<String> before = shadow.getLastEvaluatedJavascriptCallback();
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadow.getLastEvaluatedJavascriptCallback() != before) {
                return shadow.getLastEvaluatedJavascript();
            }
            Thread.sleep(100);
        }
        return null;
    }
}
