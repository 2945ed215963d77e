// Stand-in for the consent SDK (no network): a() form loaded, b() form opened.
package com.google.ads.consent;

public interface ConsentFormListener {
    void a();

    void b();

    void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}
