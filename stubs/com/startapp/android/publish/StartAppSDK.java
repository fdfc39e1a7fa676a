// Stand-in for the StartApp ad SDK: no ad server here; the banner is a plain view showing the word "Ad".
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}
