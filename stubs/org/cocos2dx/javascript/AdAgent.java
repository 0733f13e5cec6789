package org.cocos2dx.javascript;

/**
 * Stand-in for the reward-ad service: no ad is shown. An ad is ready unless the system
 * property rewardAdReady is "false"; showing one grants its reward at once.
 */
public class AdAgent {

    public static boolean isRewardAdReady() {
        return !"false".equals(System.getProperty("rewardAdReady"));
    }

    /**
     * 广告播放完毕的奖励回调
     */
    public static void showRewardAd(String placement) {
        WebViewActivity.instance.confirmReward();
    }
}
