/*
 * Stand-in for the ad library's request, which is not rebuilt here: it carries nothing and is
 * sent nowhere.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
