package org.cocos2dx.javascript;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONStringer;

public class WebViewActivity extends Activity {

    private static final String TAG = "webview";
    /**
     * Static handle to the live activity, set at the end of onCreate and cleared in onDestroy.
     */
    public static WebViewActivity instance;
    private static final String url = "file:///android_asset/h5/index.html";
    /**
     * Base URL read from the "server" system property, falling back to the literal default.
     * Endpoint names such as "Login" are appended directly, so the value must end with a slash.
     */
    private static final String server = System.getProperty("server", "https://api.game-backend.example:8082/");
    private static final String appId = "app_00000000";
    private String uid = null;
    private WebView webview = null;
    /**
     * Raw p parameter of the last playAds command, kept so confirmReward can read rewardType and
     * position from it.
     */
    private String curAdInfo = null;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A window feature must be requested before setContentView, which happens further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The launching Intent must carry a Bundle extra named "userid" that itself holds a
        // "userid" string.
        uid = getIntent().getBundleExtra("userid").getString("userid");

        Log.e(TAG, "userid: " + uid);

        webview = new WebView(this);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String command = uri.getHost();
                String params = uri.getQueryParameter("p");
                Log.e(TAG, uri.getScheme() + "==" + command + "==" + params);
                if ("uniwebview".equals(uri.getScheme())) {
                    parseCommand(command, params);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        webview.loadUrl(url);
        setContentView(webview);
        // Set only after the page has started loading, so code reading instance never sees a
        // half-built activity.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer activity that already replaced instance from being
        // cleared by an older one's destroy.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * 分发H5页面发来的命令
     */
    private void parseCommand(String command, String params) {
        // Unknown commands fall through every branch and are ignored. "close" finishes the
        // activity, which triggers onDestroy.
        Log.d(TAG, "parseCommand fun:" + command + "  params=" + params);

        if ("getPuzzleInfo".equals(command)) {
            getPuzzleInfo();
        } else if ("getUserInfo".equals(command)) {
            getUserInfo();
        } else if ("getBubbleInfo".equals(command)) {
            getBubbleInfo();
        } else if ("playAds".equals(command)) {
            playAd(params);
        } else if ("confirmReward".equals(command)) {
            confirmReward();
        } else if ("getCheckInInfo".equals(command)) {
            getCheckInInfo();
        } else if ("confirmCheckInReward".equals(command)) {
            confirmCheckInReward();
        } else if ("getFreeDrawInfo".equals(command)) {
            getFreeDrawInfo();
        } else if ("close".equals(command)) {
            finish();
        }
    }

    /**
     * WebView回调
     */
    private void evaluateJavascript(final String event, String info) {
        // Both arguments are escaped and placed in single quotes. Event "showToast" with info
        // "it's" produces window.JSSDK.receiveMessage('showToast','it\'s').
        String script = String.format("window.JSSDK.receiveMessage('%1$s','%2$s')", escapeJs(event), escapeJs(info));
        // Callers are often worker threads, and WebView methods must run on the UI thread, so the
        // call is posted to the view's handler.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * 转义后放入单引号JS字符串
     */
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. Otherwise the backslash added for
        // each quote would be doubled again. Example: a'b\c becomes a\'b\\c.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * post请求
     */
    private String httpPost(String path, String jsonString) {
        Log.e(TAG, "httpPost: url==" + path + "  params==" + jsonString);
        String result = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // With no JSON, the request is sent without a body or content headers.
            if (TextUtils.isEmpty(jsonString)) {
                conn.connect();
            } else {
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("accept", "application/json");
                // Content-Length counts the bytes written below, not the characters, so both use
                // the same getBytes() call.
                conn.setRequestProperty("Content-Length", String.valueOf(jsonString.getBytes().length));
                conn.connect();
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.write(jsonString.getBytes());
                out.flush();
                out.close();
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result = is2String(conn.getInputStream());
                Log.d(TAG, "result=============" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * readLine drops line terminators, so a multi-line body is joined into one line before
     * trimming.
     */
    public String is2String(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString().trim();
    }

    /**
     * 获取奖池信息
     */
    private void getPuzzleInfo() {
        // Network calls cannot run on the main thread, so each request gets its own worker thread.
        // This one posts with an empty body.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = server + "ItemInfo";
                String result = httpPost(url, null);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        evaluateJavascript("getPuzzleInfo", data.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 登录
     */
    private void getUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Body is {"uuid": uid, "appId": appId}. The same shape is used by the bubble,
                    // check-in, check-in reward and free-draw requests.
                    JSONStringer stringer = new JSONStringer();
                    stringer.object();
                    stringer.key("uuid");
                    stringer.value(uid);
                    stringer.key("appId");
                    stringer.value(appId);
                    stringer.endObject();

                    String url = server + "Login";
                    String result = httpPost(url, stringer.toString());
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // Only the data object is passed to the page. If data is missing, no
                        // callback is sent.
                        evaluateJavascript("getUserInfo", data.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取气泡信息
     */
    private void getBubbleInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONStringer stringer = new JSONStringer();
                    stringer.object();
                    stringer.key("uuid");
                    stringer.value(uid);
                    stringer.key("appId");
                    stringer.value(appId);
                    stringer.endObject();

                    // Same request as getUserInfo, sent to the FixedPosition endpoint and answered
                    // with the getBubbleInfo event.
                    String url = server + "FixedPosition";
                    String result = httpPost(url, stringer.toString());
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        evaluateJavascript("getBubbleInfo", data.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 给使用奖励金额
     */
    public void confirmReward() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject curAdJson = new JSONObject(curAdInfo);
                    JSONStringer stringer = new JSONStringer();
                    stringer.object();
                    stringer.key("uuid");
                    stringer.value(uid);
                    stringer.key("appId");
                    stringer.value(appId);
                    stringer.key("rewardType");
                    // Missing fields fall back to rewardType "3" and position 0. For curAdInfo
                    // {"position":2}, the body carries rewardType "3" and position 2.
                    stringer.value(curAdJson.optString("rewardType", "3"));
                    stringer.key("position");
                    stringer.value(curAdJson.optInt("position", 0));
                    stringer.endObject();
                    String url = server + "FixedReward";
                    String result = httpPost(url, stringer.toString());
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // Both this method and confirmCheckInReward answer with the same
                        // "onReward" event.
                        evaluateJavascript("onReward", data.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 播放广告
     */
    private void playAd(String adInfo) {
        // Stored before the readiness check, so it is kept even when no ad is shown.
        curAdInfo = adInfo;
        // When AdAgent.isRewardAdReady() returns false, the page is told through a showToast event
        // instead.
        if (AdAgent.isRewardAdReady()) {
            AdAgent.showRewardAd("puzzle");
        } else {
            Log.e(TAG, "playAd: no ads");
            // webview中弹出toast，显示提示文字Video is not ready
            evaluateJavascript("showToast", "Video is not ready");
        }
    }

    /**
     * 签到信息
     */
    private void getCheckInInfo() {
        Log.d(TAG, "getCheckInInfo");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONStringer stringer = new JSONStringer();
                    stringer.object();
                    stringer.key("uuid");
                    stringer.value(uid);
                    stringer.key("appId");
                    stringer.value(appId);
                    stringer.endObject();

                    // Check-in status comes from the DailyInfo endpoint and is returned as the
                    // getCheckInInfo event.
                    String url = server + "DailyInfo";
                    String result = httpPost(url, stringer.toString());
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        evaluateJavascript("getCheckInInfo", data.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 签到领奖励
     */
    private void confirmCheckInReward() {
        Log.d(TAG, "confirmCheckInReward");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONStringer stringer = new JSONStringer();
                    stringer.object();
                    stringer.key("uuid");
                    stringer.value(uid);
                    stringer.key("appId");
                    stringer.value(appId);
                    stringer.endObject();

                    // Claiming the check-in reward posts to DailyReward. The result reaches the
                    // page as onReward, not as an event named after the command.
                    String url = server + "DailyReward";
                    String result = httpPost(url, stringer.toString());
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        evaluateJavascript("onReward", data.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 免费抽奖信息
     */
    private void getFreeDrawInfo() {
        Log.d(TAG, "getFreeDrawInfo");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONStringer stringer = new JSONStringer();
                    stringer.object();
                    stringer.key("uuid");
                    stringer.value(uid);
                    stringer.key("appId");
                    stringer.value(appId);
                    stringer.endObject();

                    // Free-draw status comes from DrawInformation and is returned as
                    // getFreeDrawInfo.
                    String url = server + "DrawInformation";
                    String result = httpPost(url, stringer.toString());
                    JSONObject json = new JSONObject(result);
                    JSONObject data =  json.optJSONObject("data");
                    if (data != null) {
                        evaluateJavascript("getFreeDrawInfo", data.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
