// Stand-in for the Google Mobile Ads SDK's InitializationStatus: what MobileAds.initialize reports on completion.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
