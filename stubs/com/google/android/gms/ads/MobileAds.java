// Stand-in for the ad SDK: there is no ad server here, so every banner request fails.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
