package com.belrovel.shopcareap.opencard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a user would, under Robolectric with the stand-in API server, and prints the
 * page that WebViewActivity loads. Run by README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("Stand-in API server: " + AppHost.startApiServer().baseUrl());
        AppHost.deviceReady();

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        System.out.println("IntroActivity started");
        Intent next = AppHost.runUntil(() -> shadowOf(intro).getNextStartedActivity(), 30000);
        if (next == null) {
            throw new AssertionError("IntroActivity started nothing");
        }
        System.out.println("IntroActivity started " + next.getComponent().getClassName());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.wvMainWebview);
        System.out.println("WebViewActivity loads " + shadowOf(webView).getLastLoadedUrl());
    }
}
