// Stand-in for the consent SDK (no network): a plain dialog offering the ad choices. The choice
// is stored for ConsentInformation and handed to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /**
     * Loads the form.
     */
    public void a() {
        // Reports the form loaded before returning, while the SDK reports it only after its web
        // view has loaded.
        builder.listener.a();
    }

    /**
     * Shows the form.
     */
    public void b() {
        // A plain dialog lists only the choices enabled on the builder and has no ad-free option,
        // so userPrefersAdFree is always false, unlike the SDK's web form.
        final List<ConsentStatus> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (builder.personalized) {
            choices.add(ConsentStatus.PERSONALIZED);
            labels.add("Personalized ads");
        }
        if (builder.nonPersonalized) {
            choices.add(ConsentStatus.NON_PERSONALIZED);
            labels.add("Non-personalized ads");
        }
        new AlertDialog.Builder(builder.context)
                .setTitle("Ads in this app (privacy policy: " + builder.privacyUrl + ")")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    ConsentStatus status = choices.get(which);
                    builder.context.getSharedPreferences(ConsentInformation.PREFS, Context.MODE_PRIVATE)
                            .edit().putString("status", status.name()).apply();
                    builder.listener.onConsentFormClosed(status, false);
                })
                .setCancelable(false)
                .show();
        builder.listener.b();
    }

    public static class Builder {
        final Context context;
        final URL privacyUrl;
        ConsentFormListener listener;
        boolean personalized;
        boolean nonPersonalized;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Offers personalized ads.
         */
        public Builder a() {
            personalized = true;
            return this;
        }

        /**
         * Offers non-personalized ads.
         */
        public Builder b() {
            nonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
