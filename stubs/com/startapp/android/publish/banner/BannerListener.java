// Stand-in for the StartApp ad SDK: no ad server here; the banner is a plain view showing the word "Ad".
package com.startapp.android.publish.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onClick(View view);
}
