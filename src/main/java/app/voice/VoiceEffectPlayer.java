/*
 * Wraps a native FMOD voice changer reached through JNIInterface. It plays a recording with a
 * numbered voice option and saves the processed result, re-encoding it to MP3 with SimpleLame when
 * the destination path ends in .mp3. The constructor initializes FMOD and prepares a cache
 * directory containing a .nomedia marker. release() closes FMOD and nulls the JNI handle;
 * afterwards isPlaying returns false, and playSound, saveRecording and stopSound return -1. A
 * result of 0 means success.
 */
package app.voice;

import android.content.Context;
import android.os.Environment;

import com.meihillman.voicechanger.JNIInterface;
import com.meihillman.voicechanger.lame.SimpleLame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.fmod.FMOD;

public class VoiceEffectPlayer {
    public File cacheDir;
    /**
     * This is the shared instance returned by getJniInterface; release() sets it to null, and
     * every method checks for that.
     */
    public JNIInterface jniInterface = JNIInterface.getJniInterface();

    public VoiceEffectPlayer(Context context) {
        FMOD.init(context);
        jniInterface.initFmod();

        // Setup cache directory
        cacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable; the fallback
        // builds the usual app cache path under the external storage root. Failure of mkdirs is
        // not checked.
        if (cacheDir == null) {
            cacheDir = new File(
                    Environment.getExternalStorageDirectory() +
                            "/Android/data/" + context.getPackageName() + "/cache");
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // A .nomedia file tells the media scanner to skip this directory, so cached audio does not
        // appear in media apps. Failure to create it is only logged.
        File file = new File(cacheDir, ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        return jniInterface != null && jniInterface.isPlaying();
    }

    /**
     * @param recFilePath: input sound file path
     * @param voiceOption: voice option
     * @return run result
     */
    public int playSound(String recFilePath, int voiceOption) {
        return jniInterface != null ? jniInterface.playSound(recFilePath, voiceOption) : -1;
    }

    public void release() {
        // FMOD.close runs on every call, but the native release happens only once because the
        // handle is nulled afterwards.
        FMOD.close();
        if (jniInterface != null) {
            jniInterface.releaseFmod();
            jniInterface = null;
        }
    }

    /**
     * The steps run in order: stop playback, save natively to destPath, finish the save, then for
     * .mp3 targets encode into the cache and move the result over destPath. A nonzero result from
     * saveSound or finishSave returns -1.
     */
    public int saveRecording(String srcPath, String destPath, int voiceOption) {
        if (jniInterface != null) {
            if (jniInterface.isPlaying()) {
                jniInterface.finishPlay();
            }

            int result = jniInterface.saveSound(srcPath, destPath, voiceOption);
            if (result == 0) {
                result = jniInterface.finishSave();
            }

            if (result == 0) {
                if (destPath.endsWith(".mp3")) {
                    File mp3File;
                    // The encoded file is named after the current time in milliseconds inside
                    // cacheDir, and any leftover file with that name is deleted first.
                    File encodedFile = new File(cacheDir + "/" + System.currentTimeMillis() + ".mp3");

                    if (encodedFile.exists()) {
                        encodedFile.delete();
                    }

                    // The native output at destPath is the encoder's input, and the encoded copy
                    // goes to the cache file.
                    result = SimpleLame.encodeFile(destPath, encodedFile.getPath());
                    if (result == 0) {
                        SimpleLame.close();

                        mp3File = new File(destPath);
                        // The native output is deleted before the rename. If renameTo fails, as it
                        // can across file systems, the bytes are copied in 1024-byte chunks
                        // instead.
                        if (mp3File.delete()) {
                            boolean renamed = encodedFile.renameTo(mp3File);

                            if (!renamed) {
                                FileInputStream inStream = null;
                                FileOutputStream outStream = null;

                                try {
                                    inStream = new FileInputStream(encodedFile);
                                    outStream = new FileOutputStream(mp3File);

                                    byte[] buffer = new byte[1024];
                                    int len;
                                    while ((len = inStream.read(buffer)) > 0) {
                                        outStream.write(buffer, 0, len);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Returning here still runs the finally block, so both streams
                                    // are closed before -1 is returned.
                                    return -1;
                                } finally {
                                    if (inStream != null) {
                                        try {
                                            inStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (outStream != null) {
                                        try {
                                            outStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // After a successful rename the cache file no longer exists and this
                            // delete does nothing; after a copy it removes the cache duplicate.
                            encodedFile.delete();
                        }
                    } else if (encodedFile.exists()) {
                        encodedFile.delete();
                    }
                }

                // Returns 0 once the native save succeeded, even if the MP3 encoding or the
                // delete of destPath failed. A failed copy returns -1 and leaves the encoded file
                // in the cache.
                return 0;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * stopSound returns the native result, or -1 after release().
     */
    public int stopSound() {
        return jniInterface != null ? jniInterface.stopSound() : -1;
    }
}
