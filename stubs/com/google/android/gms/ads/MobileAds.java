// Stand-in for the Mobile Ads SDK (no network): initialization completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration("");

    public static RequestConfiguration a() {
        return requestConfiguration;
    }

    public static void a(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back before initialize returns, whereas the SDK completes initialization later.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
