// Stand-in for the Mobile Ads SDK (no network): the status handed on completion.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
