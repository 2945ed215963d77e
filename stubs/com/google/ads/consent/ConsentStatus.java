// Stand-in for the consent SDK (no network): the statuses the app switches on.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
