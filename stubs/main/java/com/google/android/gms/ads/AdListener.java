/*
 * Stand-in for the ad service's AdListener (stubs/, see README): only the member that the app
 * calls. No ad loads here, so it is never called back.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
