/*
 * Stand-in for the ad service's AdRequest (stubs/, see README): only the members that the app
 * calls. It carries nothing, since no ad service is reached.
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
