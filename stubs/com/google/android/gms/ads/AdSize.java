// Stand-in for the Mobile Ads SDK (no network): banner sizes in dp.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * The 320x50 banner.
     */
    public static final AdSize a = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
