// Stand-in for the consent SDK (no network). The status last chosen in the ConsentForm is kept
// in SharedPreferences; with no location service here, the user's location is unknown.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    static final String PREFS = "consent_stand_in";
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /**
     * Answers at once from stored preferences and never calls the failure callback; the SDK asks
     * its server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        String status = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("status", ConsentStatus.UNKNOWN.name());
        listener.onConsentInfoUpdated(ConsentStatus.valueOf(status));
    }

    /**
     * Whether the request location is in the EEA or unknown.
     */
    public boolean e() {
        return true;
    }
}
