// Stand-in for the Mobile Ads SDK (no network): once an ad is loaded, the banner shows as a plain
// strip of its size that names the kind of ad the request asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * No ad is fetched here, unlike the SDK; the label reads non-personalized if any extras bundle
     * holds npa "1".
     */
    public void loadAd(AdRequest request) {
        boolean nonPersonalized = false;
        for (Bundle extras : request.networkExtras.values()) {
            nonPersonalized |= "1".equals(extras.getString("npa"));
        }
        setText(nonPersonalized ? "Ad (non-personalized)" : "Ad (personalized)");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(230, 230, 200));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }
}
