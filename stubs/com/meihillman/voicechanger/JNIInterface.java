// Stand-in for the native voice-effect library (libvoicechanger, built on FMOD): a Java
// replacement that decodes the input (PCM WAV; MP3 through jump3r), applies effect 1..20 to the
// samples, plays the result through AudioTrack and saves it as a 16-bit mono PCM WAV.
package com.meihillman.voicechanger;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

public class JNIInterface {
    private static JNIInterface instance;
    private volatile boolean playing;
    private volatile boolean stopped;
    private Thread playThread;
    private short[] saved;
    private int savedRate;
    private String savePath;

    public static synchronized JNIInterface getJniInterface() {
        if (instance == null) instance = new JNIInterface();
        return instance;
    }

    public void initFmod() {
    }

    public void releaseFmod() {
        stopSound();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Returns 0 once playback has started, -1 when the file cannot be decoded. */
    public synchronized int playSound(String path, int effectId) {
        stopSound();
        int[] rate = new int[1];
        final short[] pcm = render(path, effectId, rate);
        if (pcm == null) return -1;
        final int sr = rate[0];
        stopped = false;
        playing = true;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int min = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = null;
                try {
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 8192), AudioTrack.MODE_STREAM);
                    track.play();
                    long end = System.nanoTime() + pcm.length * 1000000000L / sr;
                    byte[] bytes = toBytes(pcm);
                    for (int off = 0; off < bytes.length && !stopped; off += 4096) {
                        if (track.write(bytes, off, Math.min(4096, bytes.length - off)) < 0) break;
                    }
                    // write returns once the data is queued: isPlaying stays true until the sound's
                    // length has passed since play().
                    while (!stopped && System.nanoTime() < end) {
                        Thread.sleep(20);
                    }
                    track.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (track != null) track.release();
                    playing = false;
                }
            }
        });
        playThread.start();
        return 0;
    }

    public int stopSound() {
        stopped = true;
        Thread t = playThread;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        playThread = null;
        playing = false;
        return 0;
    }

    public void finishPlay() {
        stopSound();
    }

    /** Renders the effect; finishSave writes it. Returns -1 when the file cannot be decoded. */
    public synchronized int saveSound(String srcPath, String destPath, int effectId) {
        int[] rate = new int[1];
        saved = render(srcPath, effectId, rate);
        savedRate = rate[0];
        savePath = destPath;
        return saved == null ? -1 : 0;
    }

    public synchronized int finishSave() {
        if (saved == null) return -1;
        byte[] data = toBytes(saved);
        saved = null;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(savedRate).putInt(savedRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
        try (OutputStream out = new FileOutputStream(savePath)) {
            out.write(h.array());
            out.write(data);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static byte[] toBytes(short[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(pcm);
        return b.array();
    }

    private static short[] render(String path, int effectId, int[] rate) {
        float[] x = decode(path, rate);
        if (x == null || x.length == 0 || effectId < 1 || effectId > 20) return null;
        float[] y = apply(effectId, x, rate[0]);
        short[] out = new short[y.length];
        for (int i = 0; i < y.length; i++) {
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(y[i] * 32768)));
        }
        return out;
    }

    /** Mono samples in -1..1, or null. Input that is not a RIFF WAV is decoded as MP3. */
    private static float[] decode(String path, int[] rate) {
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            if (b.length >= 12 && new String(b, 0, 4).equals("RIFF")) return parseWav(b, rate);
            File wav = File.createTempFile("decode", ".wav");
            try {
                if (new de.sciss.jump3r.Main().run(new String[]{"--silent", "--decode", path, wav.getPath()}) != 0) return null;
                return parseWav(Files.readAllBytes(wav.toPath()), rate);
            } finally {
                wav.delete();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static float[] parseWav(byte[] b, int[] rate) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, bits = 0, pos = 12;
        while (pos + 8 <= b.length) {
            String id = new String(b, pos, 4);
            int size = bb.getInt(pos + 4);
            if (id.equals("fmt ")) {
                int format = bb.getShort(pos + 8) & 0xffff;
                if (format != 1 && format != 0xfffe) return null;
                channels = bb.getShort(pos + 10);
                rate[0] = bb.getInt(pos + 12);
                bits = bb.getShort(pos + 22);
            } else if (id.equals("data")) {
                if (channels < 1 || (bits != 8 && bits != 16)) return null;
                int frame = channels * bits / 8;
                int n = Math.min(size, b.length - pos - 8) / frame;
                float[] x = new float[n];
                for (int i = 0; i < n; i++) {
                    int p = pos + 8 + i * frame;
                    float s = 0;
                    for (int c = 0; c < channels; c++) {
                        s += bits == 8 ? ((b[p + c] & 0xff) - 128) / 128f : bb.getShort(p + 2 * c) / 32768f;
                    }
                    x[i] = s / channels;
                }
                return x;
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    /**
     * The effects: 1 chipmunk, 2 monster, 3 helium, 4 deep voice (speed and pitch by resampling),
     * 5 echo, 6 reverb, 7 robot, 8 telephone, 9 reverse, 10 chorus, 11 tremolo, 12 vibrato,
     * 13 flanger, 14 underwater, 15 distortion, 16 cave, 17 alien, 18 whisper, 19 megaphone, 20 8-bit.
     */
    private static float[] apply(int id, float[] x, int sr) {
        int n = x.length;
        float[] y = new float[n];
        switch (id) {
            case 1: return resample(x, 2f);
            case 2: return resample(x, 0.6f);
            case 3: return resample(x, 1.5f);
            case 4: return resample(x, 0.75f);
            case 5: return comb(x, sr * 25 / 100, 0.5f, false);
            case 6:
                for (int d : new int[]{29, 37, 41, 43}) {
                    float[] c = comb(x, sr * d / 1000, 0.75f, true);
                    for (int i = 0; i < n; i++) y[i] += (c[i] - x[i]) / 4;
                }
                for (int i = 0; i < n; i++) y[i] = 0.7f * x[i] + 0.5f * y[i];
                return y;
            case 7:
                float[] r = comb(x, sr * 8 / 1000, 0.6f, true);
                for (int i = 0; i < n; i++) y[i] = r[i] * (float) Math.sin(2 * Math.PI * 50 * i / sr);
                return y;
            case 8: return clip(lowPass(highPass(x, 300, sr), 3400, sr), 2f);
            case 9:
                for (int i = 0; i < n; i++) y[i] = x[n - 1 - i];
                return y;
            case 10: return modDelay(x, sr, 0.02f, 0.005f, 0.8f, 0.7f);
            case 11:
                for (int i = 0; i < n; i++) y[i] = x[i] * (0.6f + 0.4f * (float) Math.sin(2 * Math.PI * 6 * i / sr));
                return y;
            case 12: return modDelay(x, sr, 0.005f, 0.004f, 6f, 0f);
            case 13: return modDelay(x, sr, 0.003f, 0.002f, 0.3f, 1f);
            case 14: return lowPass(lowPass(modDelay(x, sr, 0.01f, 0.006f, 1.2f, 0f), 500, sr), 500, sr);
            case 15:
                for (int i = 0; i < n; i++) y[i] = (float) (Math.tanh(8 * x[i]) / Math.tanh(8));
                return y;
            case 16: return comb(x, sr * 12 / 100, 0.6f, true);
            case 17:
                for (int i = 0; i < n; i++) y[i] = x[i] * (float) Math.sin(2 * Math.PI * 500 * i / sr);
                return y;
            case 18:
                Random noise = new Random(18);
                float env = 0;
                for (int i = 0; i < n; i++) {
                    env = Math.max(Math.abs(x[i]), env * 0.999f);
                    y[i] = env * (noise.nextFloat() * 2 - 1) * 0.7f;
                }
                return highPass(y, 1000, sr);
            case 19: return clip(highPass(x, 700, sr), 6f);
            default:
                for (int i = 0; i < n; i++) y[i] = Math.round(x[i - i % 4] * 8) / 8f;
                return y;
        }
    }

    /** Reads x at a step of speed: above 1 faster and higher, below 1 slower and deeper. */
    private static float[] resample(float[] x, float speed) {
        float[] y = new float[(int) (x.length / speed)];
        for (int i = 0; i < y.length; i++) {
            float p = i * speed;
            int j = (int) p;
            float f = p - j;
            y[i] = x[j] * (1 - f) + (j + 1 < x.length ? x[j + 1] * f : 0);
        }
        return y;
    }

    /** A delay line: feedback repeats the delayed output, otherwise one echo of the input. */
    private static float[] comb(float[] x, int d, float g, boolean feedback) {
        float[] y = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = x[i] + (i >= d ? g * (feedback ? y[i - d] : x[i - d]) : 0);
        }
        return y;
    }

    /** Mixes dry*x with x delayed by base + depth*sin(2 pi rate t), read between samples. */
    private static float[] modDelay(float[] x, int sr, float base, float depth, float rate, float dry) {
        float[] y = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            float p = i - (base + depth * (float) Math.sin(2 * Math.PI * rate * i / sr)) * sr;
            int j = (int) Math.floor(p);
            float f = p - j;
            float w = j >= 0 && j + 1 < x.length ? x[j] * (1 - f) + x[j + 1] * f : 0;
            y[i] = dry * x[i] + w;
        }
        return y;
    }

    private static float[] lowPass(float[] x, float cutoff, int sr) {
        float a = (float) (1 - Math.exp(-2 * Math.PI * cutoff / sr));
        float[] y = new float[x.length];
        float s = 0;
        for (int i = 0; i < x.length; i++) y[i] = s += a * (x[i] - s);
        return y;
    }

    private static float[] highPass(float[] x, float cutoff, int sr) {
        float[] low = lowPass(x, cutoff, sr);
        float[] y = new float[x.length];
        for (int i = 0; i < x.length; i++) y[i] = x[i] - low[i];
        return y;
    }

    private static float[] clip(float[] x, float gain) {
        float[] y = new float[x.length];
        for (int i = 0; i < x.length; i++) y[i] = Math.max(-0.5f, Math.min(0.5f, x[i] * gain));
        return y;
    }
}
