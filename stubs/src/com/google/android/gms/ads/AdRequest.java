/*
 * Stand-in for the Google Mobile Ads request (an ad service is not rebuilt here): built by its
 * Builder and handed to AdView.loadAd, carrying nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
