package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.Phone.call;
import static org.cocos2dx.javascript.Phone.open;
import static org.cocos2dx.javascript.Phone.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Shared by every test in the class; it is created once before the tests and stopped once
     * after them.
     */
    private static HttpServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The port comes from the URL in the system property server, which the Activity's requests
        // are expected to reach.
        backend = GameServer.start(System.getProperty("server"));
    }

    @AfterClass
    public static void stopBackend() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        backend.stop(0);
    }

    private static String answer(String event, String info) {
        // Event and info are placed verbatim inside single quotes, so info must already be escaped
        // the way the Activity escapes it; the test on user o'neil expects o\'neil.
        return "window.JSSDK.receiveMessage('" + event + "','" + info + "')";
    }

    @Test
    public void opensTheH5PageWithJavaScript() throws Exception {
        WebViewActivity activity = open("player-1");
        WebView webView = webView(activity);
        assertEquals("file:///android_asset/h5/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // AssetManager.open throws if h5/index.html is not packaged, which fails the test.
        activity.getAssets().open("h5/index.html").close();
    }

    @Test
    public void closeFinishesAndOtherSchemesAreRefused() throws Exception {
        WebViewActivity activity = open("player-1");
        WebView webView = webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://close"));
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "uniwebview://close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getUserInfoSendsTheUserEscaped() throws Exception {
        // The quote in the user id is escaped so it cannot end the script's string literal; coins
        // is 0 because the server creates a fresh player for this uuid.
        assertEquals(answer("getUserInfo", "{\"uuid\":\"o\\'neil\",\"appId\":\"app_00000000\",\"coins\":0}"),
                call(webView(open("o'neil")), "uniwebview://getUserInfo"));
    }

    @Test
    public void getPuzzleInfoSendsThePrizePool() throws Exception {
        // The three items come from the server's fixed table, with ids numbered from 1 in table
        // order.
        assertEquals(answer("getPuzzleInfo", "{\"items\":[{\"id\":1,\"name\":\"Coins\",\"pieces\":5},"
                + "{\"id\":2,\"name\":\"Phone\",\"pieces\":20},{\"id\":3,\"name\":\"Bike\",\"pieces\":50}]}"),
                call(webView(open("player-1")), "uniwebview://getPuzzleInfo"));
    }

    @Test
    public void getBubbleInfoSendsOpenBubbles() throws Exception {
        // A new player starts with positions 1 to 4 open.
        assertEquals(answer("getBubbleInfo", "{\"positions\":[1,2,3,4]}"),
                call(webView(open("bubbles")), "uniwebview://getBubbleInfo"));
    }

    @Test
    public void playAdsWithAnAdReadyRewardsItsPosition() throws Exception {
        // The ad counts as ready, so the reward is granted at once: position 3 is removed and
        // coins go from 0 to 10.
        assertEquals(answer("onReward", "{\"position\":3,\"rewardType\":\"2\",\"reward\":10,\"coins\":10}"),
                call(webView(open("ad-ready")), "uniwebview://playAds?p={\"rewardType\":\"2\",\"position\":3}"));
    }

    @Test
    public void playAdsWithNoAdReadyToastsThenConfirmRewardClaimsOnce() throws Exception {
        WebView webView = webView(open("no-ad"));
        // The property is set after the Activity opens but before the call, because the ad stub
        // reads it on each check; finally clears it so later tests see an ad ready again.
        System.setProperty("rewardAdReady", "false");
        try {
            assertEquals(answer("showToast", "Video is not ready"),
                    call(webView, "uniwebview://playAds?p={\"rewardType\":\"1\",\"position\":2}"));
        } finally {
            System.clearProperty("rewardAdReady");
        }
        // The claim uses position 2 and rewardType 1 from the earlier playAds request.
        assertEquals(answer("onReward", "{\"position\":2,\"rewardType\":\"1\",\"reward\":10,\"coins\":10}"),
                call(webView, "uniwebview://confirmReward"));
        // Position 2 is already taken, so the server refuses; null means no script was evaluated
        // within call's 5-second wait.
        assertNull(call(webView, "uniwebview://confirmReward"));
    }

    @Test
    public void getCheckInInfoSendsDays() throws Exception {
        assertEquals(answer("getCheckInInfo", "{\"days\":0,\"checkedIn\":false}"),
                call(webView(open("check-in-info")), "uniwebview://getCheckInInfo"));
    }

    @Test
    public void confirmCheckInRewardClaimsOncePerDay() throws Exception {
        WebView webView = webView(open("check-in"));
        // First check-in: days becomes 1 and the reward is 10 × 1 = 10 coins.
        assertEquals(answer("onReward", "{\"days\":1,\"reward\":10,\"coins\":10}"),
                call(webView, "uniwebview://confirmCheckInReward"));
        // A second claim on the same date is refused, because lastCheckIn already equals today.
        assertNull(call(webView, "uniwebview://confirmCheckInReward"));
    }

    @Test
    public void getFreeDrawInfoSendsFreeDraws() throws Exception {
        // freeDraws equals the player's check-in days, which is 0 for a player who has never
        // checked in.
        assertEquals(answer("getFreeDrawInfo", "{\"freeDraws\":0}"),
                call(webView(open("free-draw")), "uniwebview://getFreeDrawInfo"));
    }
}
