// Stand-in for the AdMob SDK's VideoOptions and its Builder (com.google.android.gms.ads.VideoOptions).
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        /**
         * Ignored here, unlike in the SDK.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
