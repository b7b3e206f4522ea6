// Stand-in for the FMOD audio engine's Java side (org.fmod.FMOD): nothing to start or stop here,
// since the JNIInterface stand-in plays through AudioTrack itself.
package org.fmod;

import android.content.Context;

public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
