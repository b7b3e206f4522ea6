/*
 * Drives VoiceEffectPlayer straight against files in Robolectric's external storage, with no
 * screen involved. Each test renders a 4000-sample test WAV through effect ids and checks the
 * length and bytes of what comes out. Decoding an MP3 back and rejecting a text file are checked
 * the same way.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralroza.voicechanger.activity.VoiceChangerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceEffectPlayerTest {
    private VoiceEffectPlayer player;
    private File dir;
    private File song;

    @Before
    public void setUp() throws Exception {
        // Mounted storage is set first so the storage directory is usable for writing the input
        // and outputs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets a fresh player, released in tearDown.
        player = new VoiceEffectPlayer(RuntimeEnvironment.getApplication());
        dir = Environment.getExternalStorageDirectory();
        song = VoiceChangerTest.writeWav(new File(dir, "in.wav"), 4000);
    }

    @After
    public void tearDown() {
        player.release();
    }

    /**
     * Renders src with one effect id into a file under the storage directory and returns its
     * bytes; a nonzero status fails the test before the read.
     */
    private byte[] render(File src, String name, int effectId) throws Exception {
        File out = new File(dir, name);
        assertEquals(0, player.saveRecording(src.getPath(), out.getPath(), effectId));
        return Files.readAllBytes(out.toPath());
    }

    @Test
    public void effectsTransformTheSamplesToTheExpectedLength() throws Exception {
        byte[] input = Files.readAllBytes(song.toPath());
        byte[] echo = render(song, "echo.wav", 5);
        byte[] reverb = render(song, "reverb.wav", 6);
        // Echo and reverb keep the input length: the 44-byte WAV header plus 2 bytes for each of
        // the 4000 samples.
        assertEquals(44 + 4000 * 2, echo.length);
        assertEquals(44 + 4000 * 2, reverb.length);
        assertFalse(Arrays.equals(echo, reverb));
        assertFalse(Arrays.equals(input, echo));
        // The echo of 0.25 s starts at sample 2000: the first quarter second is the input as is.
        assertTrue(Arrays.equals(Arrays.copyOfRange(input, 44, 44 + 3000), Arrays.copyOfRange(echo, 44, 44 + 3000)));
        // Effect 1 halves the length to 2000 samples, and effect 2 stretches it to 6666, about
        // five thirds of 4000.
        assertEquals(44 + 2000 * 2, render(song, "chipmunk.wav", 1).length);
        assertEquals(44 + 6666 * 2, render(song, "monster.wav", 2).length);
    }

    @Test
    public void mp3InputIsDecodedAndUndecodableInputFails() throws Exception {
        byte[] mp3 = render(song, "in.mp3", 9);
        // The output does not begin with a RIFF header, so it is not written as WAV.
        assertNotEquals('R', mp3[0]);
        int samples = (render(new File(dir, "in.mp3"), "back.wav", 9).length - 44) / 2;
        // Decoding may pad the end by up to two MP3 frames of 1152 samples, so the count is a
        // range.
        assertTrue(samples >= 4000 && samples < 4000 + 2 * 1152);

        File text = new File(dir, "notes.wav");
        Files.write(text.toPath(), "not a sound".getBytes());
        File out = new File(dir, "bad.wav");
        // An undecodable input returns -1 and leaves no output file behind.
        assertEquals(-1, player.saveRecording(text.getPath(), out.getPath(), 5));
        assertFalse(out.exists());
        assertEquals(-1, player.playSound(text.getPath(), 5));
        assertFalse(player.isPlaying());
    }
}
