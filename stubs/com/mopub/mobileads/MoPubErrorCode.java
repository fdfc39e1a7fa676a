// Stand-in for the ad SDK: there is no ad server here, so every banner request fails.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
