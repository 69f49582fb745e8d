// Stand-in for the Google Mobile Ads SDK's AdMob adapter: only its class is named, as the key of the network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
