/*
 * Stand-in for the native LocalASR engine and its JNI binding (SenseVoice and Whisper models and a
 * VAD model loaded from app assets), which cannot be had here. It keeps the binding's members and
 * does plain work from its input: the models must open as assets, voice activity is an energy
 * detector over 20 ms frames, and a transcription names its language and voiced length, such as
 * "[en] 1240 ms". No recognition of words takes place.
 */
package io.bridge.speech;

import android.content.res.AssetManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LocalAsrNative {
    public static final LocalAsrNative INSTANCE = new LocalAsrNative();

    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_BYTES = 640;
    // RMS in 16-bit units above which a frame counts as voiced.
    private static final double VOICE_RMS = 500.0;
    // A segment ends after this much silence.
    private static final int END_SILENCE_MS = 300;
    private static final List<String> SENSE_VOICE = List.of("zh", "en", "ja", "ko", "yue");
    private static final List<String> WHISPER = List.of("de", "fr", "es", "it", "pt", "ru");

    private final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1L);
    private volatile String createError = "";

    private LocalAsrNative() {
    }

    private static final class Engine {
        final int kind;
        volatile String language;
        String lastError = "";
        // The VAD clock: samples taken into frames since the engine was made.
        long samples;
        byte[] partial = new byte[0];
        boolean inSpeech;
        long speechStartMs;
        long silenceStartMs = -1;

        Engine(int kind, String language) {
            this.kind = kind;
            this.language = language;
        }
    }

    public boolean nativeIsSupported() {
        String arch = System.getProperty("os.arch", "");
        return arch.equals("amd64") || arch.equals("x86_64") || arch.equals("aarch64");
    }

    public int nativeEngineForLanguage(String language) {
        return SENSE_VOICE.contains(language) ? 0 : WHISPER.contains(language) ? 1 : -1;
    }

    public long nativeCreate(AssetManager assets, String senseVoiceAsset, String whisperAsset, String vadAsset,
                             String language, int threads, String nativeLibraryDir) {
        int kind = this.nativeEngineForLanguage(language);
        if (kind == -1) {
            this.createError = "unsupported language: " + language;
            return 0L;
        }
        for (String asset : new String[]{vadAsset, kind == 0 ? senseVoiceAsset : whisperAsset}) {
            try {
                assets.open(asset).close();
            } catch (Exception e) {
                this.createError = "cannot open model asset " + asset + ": " + e.getMessage();
                return 0L;
            }
        }
        long handle = this.nextHandle.getAndIncrement();
        this.engines.put(handle, new Engine(kind, language));
        return handle;
    }

    public int nativeEngine(long handle) {
        Engine engine = this.engines.get(handle);
        return engine == null ? -1 : engine.kind;
    }

    public boolean nativeSetLanguage(long handle, String language) {
        Engine engine = this.engines.get(handle);
        if (engine == null) {
            return false;
        }
        if (this.nativeEngineForLanguage(language) != engine.kind) {
            engine.lastError = "language " + language + " needs another engine";
            return false;
        }
        engine.language = language;
        return true;
    }

    // Only SenseVoice is fast enough to transcribe an open segment again and again.
    public boolean nativeSupportsPreview(long handle) {
        return this.nativeEngine(handle) == 0;
    }

    // Returns triples of kind (0 start, 2 end), start ms and end ms on the engine's clock.
    public int[] nativeVadStreamFeed(long handle, byte[] pcm) {
        Engine engine = this.engines.get(handle);
        if (engine == null) {
            return null;
        }
        synchronized (engine) {
            byte[] data = new byte[engine.partial.length + pcm.length];
            System.arraycopy(engine.partial, 0, data, 0, engine.partial.length);
            System.arraycopy(pcm, 0, data, engine.partial.length, pcm.length);
            int[] events = new int[0];
            int offset = 0;
            for (; offset + FRAME_BYTES <= data.length; offset += FRAME_BYTES) {
                long frameMs = engine.samples * 1000 / SAMPLE_RATE;
                engine.samples += FRAME_BYTES / 2;
                if (rms(data, offset, FRAME_BYTES) > VOICE_RMS) {
                    engine.silenceStartMs = -1;
                    if (!engine.inSpeech) {
                        engine.inSpeech = true;
                        engine.speechStartMs = frameMs;
                        events = append(events, 0, frameMs, frameMs);
                    }
                } else if (engine.inSpeech) {
                    if (engine.silenceStartMs < 0) {
                        engine.silenceStartMs = frameMs;
                    }
                    if (frameMs + 20 - engine.silenceStartMs >= END_SILENCE_MS) {
                        engine.inSpeech = false;
                        events = append(events, 2, engine.speechStartMs, engine.silenceStartMs);
                    }
                }
            }
            engine.partial = Arrays.copyOfRange(data, offset, data.length);
            return events;
        }
    }

    // Closes an open segment's state only; the clock goes on.
    public void nativeVadStreamReset(long handle) {
        Engine engine = this.engines.get(handle);
        if (engine == null) {
            return;
        }
        synchronized (engine) {
            engine.inSpeech = false;
            engine.silenceStartMs = -1;
            engine.samples += engine.partial.length / 2;
            engine.partial = new byte[0];
        }
    }

    public String nativeVadLastError(long handle) {
        Engine engine = this.engines.get(handle);
        return engine == null ? "invalid LocalASR handle: " + handle : "";
    }

    public String nativeTranscribe(long handle, byte[] pcm) {
        Engine engine = this.engines.get(handle);
        if (engine == null) {
            return null;
        }
        int voicedMs = 0;
        for (int offset = 0; offset + FRAME_BYTES <= pcm.length; offset += FRAME_BYTES) {
            if (rms(pcm, offset, FRAME_BYTES) > VOICE_RMS) {
                voicedMs += 20;
            }
        }
        return "[" + engine.language + "] " + voicedMs + " ms";
    }

    public String nativeLastError(long handle) {
        if (handle == 0L) {
            return this.createError;
        }
        Engine engine = this.engines.get(handle);
        return engine == null ? "invalid LocalASR handle: " + handle : engine.lastError;
    }

    public void nativeDestroy(long handle) {
        this.engines.remove(handle);
    }

    private static double rms(byte[] pcm, int offset, int length) {
        double energy = 0;
        for (int i = offset; i < offset + length; i += 2) {
            double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            energy += sample * sample;
        }
        return Math.sqrt(energy / (length / 2));
    }

    private static int[] append(int[] events, int kind, long startMs, long endMs) {
        int[] grown = Arrays.copyOf(events, events.length + 3);
        grown[events.length] = kind;
        grown[events.length + 1] = (int) startMs;
        grown[events.length + 2] = (int) endMs;
        return grown;
    }
}
