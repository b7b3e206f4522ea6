// Stand-in for the native LAME MP3 encoder binding: hands the work on to de.sciss:jump3r.
package com.meihillman.voicechanger.lame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SimpleLame {
    /** Encodes a 16-bit PCM WAV at wavPath (whatever its name) to mp3Path; 0 on success. */
    public static int encodeFile(String wavPath, String mp3Path) {
        File wav = null;
        try {
            // jump3r takes a file named .mp3 as MP3 input, so the WAV is read through a .wav copy.
            wav = File.createTempFile("lame", ".wav");
            Files.copy(new File(wavPath).toPath(), wav.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new de.sciss.jump3r.Main().run(new String[]{"--silent", "-b", "128", wav.getPath(), mp3Path});
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (wav != null) wav.delete();
        }
    }

    public static void close() {
    }
}
