/*
 * Stand-in for Google Mobile Ads' AdRequest (not served here): the Builder takes test devices and
 * builds a request that the AdView stand-in ignores.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
