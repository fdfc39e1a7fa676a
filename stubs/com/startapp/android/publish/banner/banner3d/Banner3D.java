// Stand-in for the StartApp ad SDK: no ad server here; the banner is a plain view showing the word "Ad".
package com.startapp.android.publish.banner.banner3d;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.startapp.android.publish.banner.BannerListener;

public class Banner3D extends TextView {
    public Banner3D(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setPadding(48, 12, 48, 12);
    }

    public void setBannerListener(BannerListener listener) {
    }
}
