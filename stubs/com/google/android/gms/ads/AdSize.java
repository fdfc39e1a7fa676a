// Stand-in for the ad SDK: there is no ad server here, so every banner request fails.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
