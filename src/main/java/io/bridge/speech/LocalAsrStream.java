/*
 * Runs on-device speech recognition over a rolling PCM buffer. An audio thread reads from a
 * microphone or a pushed stream into PcmTimeline and hands new audio to a single VAD thread. That
 * thread feeds the native voice-activity detector, whose events open and close segments through
 * speechStart. A closed segment becomes a final request, and an open one periodically produces
 * preview requests; both go to a single inference thread that transcribes and reports through the
 * callback methods. sessionId and segmentId stamp every request so results made stale by pause,
 * resume, a language change or a closed segment are dropped, and start must succeed before the
 * other entry points do any work.
 */
package io.bridge.speech;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lifecycle is start once, then any number of pause and resume calls, then release. After release
 * every entry point returns early and both executors are shut down, so an instance cannot be
 * started again.
 */
public final class LocalAsrStream implements SpeechRecorder, SpeechCallback {

    /**
     * Byte rate for every millisecond and byte conversion: VAD timestamps in ms are multiplied by
     * it and callback positions are divided by it, so 16000 bytes become 500 ms.
     */
    public static final int BYTES_PER_MS = 32;
    /**
     * Thread count passed to nativeCreate for every engine this class builds.
     */
    public static final int ENGINE_THREADS = 4;
    public static final int IDLE_TIMEOUT_MS = 15000;
    /**
     * The audio loop hands audio to VAD only once at least 8000 bytes (250 ms at 32 bytes/ms) have
     * arrived since the last hand-off.
     */
    public static final long MIN_FEED_BYTES = 8000L;
    /**
     * Initial gap between previews, 32000 bytes or 1000 ms; adjustPreviewInterval replaces it
     * after each preview transcription, and every new segment restores it.
     */
    public static final long DEFAULT_PREVIEW_BYTES = 32000L;
    /**
     * Longest segment checkSegmentLength allows: once an open segment spans 480000 bytes
     * (15000 ms) it is closed at the current position.
     */
    public static final long MAX_SEGMENT_BYTES = 480000L;
    /**
     * PcmTimeline keeps at most 640000 bytes (20000 ms). Older audio is discarded, so slices that
     * start before the retained window are clipped.
     */
    public static final int TIMELINE_CAPACITY = 640000;
    /**
     * Marks pendingVadPosition as holding no request; real positions are byte counts and are never
     * negative.
     */
    public static final long NO_POSITION = -1L;
    /**
     * Matches the stride of the three ints per VAD event that processVadQueue reads.
     */
    public static final int SEGMENT_STEP = 3;
    /**
     * VAD event kinds as compared in processVadQueue: 0 opens a segment, 2 closes it, and any
     * other kind is ignored.
     */
    public static final int KIND_START = 0;
    public static final int KIND_END = 2;
    @NotNull
    public static final LocalAsrStream.Companion Companion = new LocalAsrStream.Companion(null);

    /**
     * Set once under stateLock and never cleared; the audio loop and every public entry point
     * check it.
     */
    public volatile boolean released;
    /**
     * Chosen in start; feedAudio accepts data only when it is true.
     */
    public volatile boolean streaming;

    /** Background audio-capture thread — runs {@link #runAudioLoop()}. */
    @Nullable
    public Thread audioThread;

    /** Native engine handle. {@code 0} means destroyed or not initialized. */
    public volatile long nativeHandle;

    /**
     * Recorder created in start. The audio loop reads it without a lock, so release stops the loop
     * before clearing it to null.
     */
    @Nullable
    public volatile BaseAudioRecorder backend;

    /** Whether the background audio loop is active. Ended by {@link #stopAudioThread()}. */
    public volatile boolean audioLoopActive;

    /**
     * Set under stateLock in pause and cleared in resume and start; feedAudio drops data while it
     * is true.
     */
    public volatile boolean paused;
    /**
     * errorCode and errorMessage are written by setLanguage and createEngine; setLanguage resets
     * them to 0 and null on entry.
     */
    public int errorCode;
    @Nullable
    public String errorMessage;
    /**
     * Used to open the model assets and to locate the app's native library directory for
     * nativeCreate.
     */
    @NotNull
    public final Context appContext;
    /**
     * All three asset paths are relative asset names; start checks their shape and that they open
     * before any engine is built.
     */
    @NotNull
    public final String senseVoiceAsset;
    @NotNull
    public final String whisperAsset;
    @NotNull
    public final String vadAsset;
    public final int method;
    /**
     * Error code of the last failed start; it starts at 11 before any start attempt.
     */
    public int status;
    /**
     * One daemon thread, so transcriptions run one at a time in queue order, and a barrier task
     * submitted here waits for all earlier ones.
     */
    public final ExecutorService inferenceExecutor;
    /**
     * One daemon thread, so VAD feeds run one at a time and in position order.
     */
    public final ExecutorService vadExecutor;
    /**
     * Positions into the timeline are absolute byte counts since capture began, not indices into
     * its buffer.
     */
    @NotNull
    public final LocalAsrStream.PcmTimeline timeline;
    /**
     * Last partial text reported for the current segment, guarded by resultLock. It is cleared
     * when a segment opens, so the same text may be reported again in a new segment.
     */
    @NotNull
    public String lastText;
    /**
     * True while an inference drain task is queued or running, so enqueueRequest submits at most
     * one.
     */
    @NotNull
    public final AtomicBoolean workerScheduled;
    /**
     * Highest position requested for VAD and not yet taken by the VAD task; NO_POSITION when
     * nothing is pending.
     */
    @NotNull
    public final AtomicLong pendingVadPosition;
    /**
     * True while a VAD drain task is queued or running, so requestVadUpTo submits at most one.
     */
    @NotNull
    public final AtomicBoolean vadScheduled;
    /**
     * Incremented by resume, pause, release and setLanguage. Requests stamped with an older value
     * are still transcribed, but their results are discarded.
     */
    @NotNull
    public final AtomicLong sessionId;
    /**
     * Incremented when a segment opens and again when it closes. Preview results must carry the
     * current value, so previews of a closed segment are dropped.
     */
    @NotNull
    public final AtomicLong segmentId;
    /**
     * Serializes transcribe, set-language and destroy calls on the engine handle.
     */
    @NotNull
    public final Object nativeLock;
    /**
     * Serializes VAD feed and reset calls; it is separate from nativeLock so VAD can run while a
     * transcription holds the engine.
     */
    @NotNull
    public final Object vadLock;
    /**
     * Guards speechStart, lastFinalEnd, lastPreviewPosition, lastText and the segmentId changes
     * that go with opening and closing a segment.
     */
    @NotNull
    public final Object resultLock;
    /**
     * Guards the paused and released transitions and recorder stop and release calls against a
     * concurrent feedAudio.
     */
    @NotNull
    public final Object stateLock;
    @NotNull
    public final Object queueLock;
    /**
     * Pending inference requests in FIFO order. Every enqueue drops queued previews, so at most
     * one preview waits at any time.
     */
    @NotNull
    public final ArrayDeque<LocalAsrStream.InferenceRequest> requests;
    /**
     * Position up to which audio has been handed to VAD or skipped; audio before it is never fed
     * again.
     */
    public volatile long processedPosition;
    /**
     * Timeline position at which the current engine's VAD timestamps start; it is added to their
     * ms values to get absolute positions, and it starts at 0.
     */
    public long timeOffset;
    /**
     * Absolute start of the open segment, or null when no segment is open.
     */
    @Nullable
    public Long speechStart;
    /**
     * End of the most recently closed segment. A VAD start before it is ignored, so segments never
     * overlap.
     */
    public long lastFinalEnd;
    /**
     * Position at the last VAD hand-off, written by the audio loop and by resetVad.
     */
    public long lastFedPosition;
    /**
     * Position of the last preview request; a new segment sets it to the segment start.
     */
    public long lastPreviewPosition;
    /**
     * Minimum bytes between previews; written by the inference thread and read by the audio
     * thread, hence volatile.
     */
    public volatile long previewIntervalBytes;

    /**
     * This callback override and the ones below only forward to the SpeechCallback defaults, so
     * results and errors raised in this class go wherever those defaults send them.
     */
    @Override
    public void onPartialResult(@NotNull String text) {
        SpeechCallback.super.onPartialResult(text);
    }

    @Override
    public void onFinalResult(@NotNull String text) {
        SpeechCallback.super.onFinalResult(text);
    }

    @Override
    public int getMethod() {
        return method;
    }

    @Override
    public void onSegmentStart(@NotNull String text, int startMs) {
        SpeechCallback.super.onSegmentStart(text, startMs);
    }

    @Override
    public void onSegmentEnd(int endMs) {
        SpeechCallback.super.onSegmentEnd(endMs);
    }

    @Override
    public void onError(int code, @Nullable String message) {
        SpeechCallback.super.onError(code, message);
    }

    @Override
    public void onReady() {
        SpeechCallback.super.onReady();
    }

    /**
     * Empty task that waitForProcessed submits to vadExecutor; its completion shows every VAD task
     * queued before it has finished.
     */
    public static final void noop() {
    }

    /**
     * Drain task submitted by enqueueRequest; inferenceTask is the same drain, resubmitted from
     * processInferenceQueue's finally block.
     */
    public static final void startInferenceWorker(LocalAsrStream stream) {
        stream.processInferenceQueue();
    }

    public static final void inferenceTask(LocalAsrStream stream) {
        stream.processInferenceQueue();
    }

    /**
     * Empty task that resetVad submits to inferenceExecutor so that waiting on it waits for every
     * transcription queued before it.
     */
    public static final void vadBarrier() {
    }

    /**
     * Daemon thread, so the inference worker does not keep the process alive.
     */
    public static final Thread newInferenceThread(Runnable r) {
        Thread thread = new Thread(r, "local-asr-inference");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Accumulator that lets pendingVadPosition only move forward when requests race.
     */
    public static final long maxLong(long a, long b) {
        return Math.max(a, b);
    }

    /**
     * Initial VAD drain submitted by requestVadUpTo; vadTaskRequeue is the resubmission made from
     * processVadQueue's finally block.
     */
    public static final void vadTaskSubmit(LocalAsrStream stream) {
        stream.processVadQueue();
    }

    public static final void vadTaskRequeue(LocalAsrStream stream) {
        stream.processVadQueue();
    }

    public static final void audioTask(LocalAsrStream stream) {
        stream.runAudioLoop();
    }

    /**
     * Daemon thread, so the VAD worker does not keep the process alive.
     */
    public static final Thread newVadThread(Runnable r) {
        Thread thread = new Thread(r, "local-asr-vad");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Does no native work; the engine and recorder are created only in start.
     */
    public LocalAsrStream(@NotNull Context context, @NotNull String senseVoiceModelAsset, @NotNull String whisperModelAsset, @NotNull String vadAsset) {
        this.appContext = context;
        this.senseVoiceAsset = senseVoiceModelAsset;
        this.whisperAsset = whisperModelAsset;
        this.vadAsset = vadAsset;
        this.method = 2;
        this.status = 11;
        this.inferenceExecutor = Executors.newSingleThreadExecutor(LocalAsrStream::newInferenceThread);
        this.vadExecutor = Executors.newSingleThreadExecutor(LocalAsrStream::newVadThread);
        this.queueLock = new Object();
        this.requests = new ArrayDeque<>();
        this.workerScheduled = new AtomicBoolean(false);
        this.pendingVadPosition = new AtomicLong(NO_POSITION);
        this.vadScheduled = new AtomicBoolean(false);
        this.sessionId = new AtomicLong(1L);
        this.segmentId = new AtomicLong(0L);
        this.resultLock = new Object();
        this.nativeLock = new Object();
        this.vadLock = new Object();
        this.stateLock = new Object();
        this.timeline = new LocalAsrStream.PcmTimeline(TIMELINE_CAPACITY);
        this.lastText = "";
        this.previewIntervalBytes = DEFAULT_PREVIEW_BYTES;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    @Nullable
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    @RequiresPermission("android.permission.RECORD_AUDIO")
    public boolean start(@Nullable String streamPath, boolean stream, @Nullable String localAsrLang) {
        if (this.released) {
            return false;
        } else {
            LocalAsrNative nativeApi = LocalAsrNative.INSTANCE;
            if (!nativeApi.nativeIsSupported()) {
                this.status = 11;
                this.onError(11, "LocalASR requires a 64-bit arm64-v8a or x86_64 process");
                return false;
            } else {
                String language = this.normalizeLanguage(localAsrLang);
                // The language is normalized first, so "en_US" is checked as "en". Empty and
                // "auto" are rejected, as is any language for which nativeEngineForLanguage
                // returns -1.
                if (language.length() == 0 || Intrinsics.areEqual(language, "auto") || nativeApi.nativeEngineForLanguage(language) == -1) {
                    this.status = 6;
                    this.onError(6, "Unsupported LocalASR language: " + localAsrLang);
                    return false;
                } else if (!this.isSafeAssetPath(this.senseVoiceAsset, ".gguf")
                            || !this.isSafeAssetPath(this.whisperAsset, ".bin")
                            || !this.isSafeAssetPath(this.vadAsset, ".gguf")) {
                    this.status = 6;
                    this.onError(6, "Invalid LocalASR Flutter asset paths");
                    return false;
                } else {
                    try {
                        // Opening and closing each asset catches a missing file before the more
                        // costly native engine load.
                        this.appContext.getAssets().open(this.senseVoiceAsset).close();
                        this.appContext.getAssets().open(this.whisperAsset).close();
                        this.appContext.getAssets().open(this.vadAsset).close();
                    } catch (Exception e) {
                        this.status = 6;
                        this.onError(6, "Unable to open Flutter asset: " + e.getMessage());
                        return false;
                    }

                    // A zero handle means creation failed, and nativeLastError(0) gives the
                    // reason.
                    long handle = this.createEngine(language, false);
                    if (handle == 0L) {
                        this.status = 11;
                        this.onError(11, nativeApi.nativeLastError(0L));
                        return false;
                    } else {
                        this.nativeHandle = handle;
                        this.streaming = stream;
                        // Streaming mode reads audio pushed in through feedAudio; otherwise the
                        // microphone recorder supplies it.
                        this.backend = stream ? new StreamAudioRecorder() : new MicAudioRecorder();

                        try {
                            BaseAudioRecorder recorder = this.backend;
                            Intrinsics.checkNotNull(recorder);
                            // The recorder is started with streamPath before capture begins, and
                            // capture begins before the audio thread reads from it.
                            recorder.start(streamPath);
                            recorder = this.backend;
                            Intrinsics.checkNotNull(recorder);
                            recorder.startCapture();
                            this.paused = false;
                            this.startAudioThread();
                            this.onReady();
                            return true;
                        } catch (Exception e) {
                            this.status = 2;
                            this.onError(2, e.getMessage());
                            this.release();
                            return false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Restarts capture and the audio loop. The new session id makes results still in flight from
     * before the pause get discarded.
     */
    @Override
    public void resume() {
        if (!this.released && this.paused) {
            BaseAudioRecorder recorder = this.backend;
            if (recorder != null) {
                recorder.startCapture();
            }
            this.paused = false;
            this.sessionId.incrementAndGet();
            this.startAudioThread();
        }
    }

    @Override
    public void pause() {
        if (!this.released && !this.paused) {
            // The flag is checked again under the lock, so two concurrent pause calls run the
            // teardown only once.
            synchronized (this.stateLock) {
                if (this.released || this.paused) {
                    return;
                }
                this.paused = true;
            }

            // The loop is stopped before capture stops so it does not read from a recorder that is
            // stopping.
            this.stopAudioThread();
            synchronized (this.stateLock) {
                BaseAudioRecorder recorder = this.backend;
                if (recorder != null) {
                    recorder.stopCapture();
                }
            }

            // resetVad closes any open segment and waits for its final result before the session
            // id changes, so that final result is still delivered.
            this.resetVad();
            this.sessionId.incrementAndGet();
        }
    }

    @Override
    public void release() {
        // Teardown order: mark released, stop the loop and capture, flush VAD and the open
        // segment, release the recorder, drop queued requests, stop the VAD executor and then the
        // inference executor, and destroy the engine last so no transcription runs on a freed
        // handle.
        try {
            if (!this.released) {
                synchronized (this.stateLock) {
                    if (this.released) {
                        return;
                    }
                    this.released = true;
                }

                this.stopAudioThread();
                synchronized (this.stateLock) {
                    BaseAudioRecorder recorder = this.backend;
                    if (recorder != null) {
                        recorder.stopCapture();
                    }
                }

                this.resetVad();
                this.sessionId.incrementAndGet();
                synchronized (this.stateLock) {
                    BaseAudioRecorder recorder = this.backend;
                    if (recorder != null) {
                        recorder.release();
                    }
                }

                this.backend = null;
                this.pendingVadPosition.set(NO_POSITION);
                synchronized (this.queueLock) {
                    this.requests.clear();
                }

                this.vadExecutor.shutdown();
                // Waits up to 5 s for queued VAD work, then interrupts it and waits 5 s more.
                if (!this.vadExecutor.awaitTermination(5L, TimeUnit.SECONDS)) {
                    this.vadExecutor.shutdownNow();
                    this.vadExecutor.awaitTermination(5L, TimeUnit.SECONDS);
                }

                this.inferenceExecutor.shutdown();
                // Inference gets up to 30 s because a transcription may be in progress.
                if (!this.inferenceExecutor.awaitTermination(30L, TimeUnit.SECONDS)) {
                    this.inferenceExecutor.shutdownNow();
                    this.inferenceExecutor.awaitTermination(5L, TimeUnit.SECONDS);
                }

                long handle = this.nativeHandle;
                // Zeroing the field before destroy makes other paths read 0 and skip native calls.
                this.nativeHandle = 0L;
                if (handle != 0L) {
                    synchronized (this.nativeLock) {
                        LocalAsrNative.INSTANCE.nativeDestroy(handle);
                    }
                }
            }
        } catch (Throwable e) {
            // Rethrows checked exceptions such as InterruptedException from awaitTermination
            // without declaring them.
            throw sneakyThrow(e);
        }
    }

    public final void feedAudio(@NotNull byte[] data) {
        // Holding stateLock keeps release and pause from stopping or releasing the recorder while
        // data is being queued. Data is dropped silently when not streaming, paused, released, or
        // when the backend is not a StreamAudioRecorder.
        synchronized (this.stateLock) {
            if (!this.released && !this.paused && this.streaming) {
                BaseAudioRecorder recorder = this.backend;
                StreamAudioRecorder streamRec = recorder instanceof StreamAudioRecorder ? (StreamAudioRecorder) recorder : null;
                if (streamRec != null) {
                    streamRec.decodeAndQueue(data);
                }
            }
        }
    }

    public final int getStatus() {
        return this.status;
    }

    public final void startAudioThread() {
        // Does nothing while a loop is active. The flag is set before the thread starts so the
        // loop's while condition sees it as true.
        if (!this.audioLoopActive) {
            this.audioLoopActive = true;
            Thread thread = new Thread(() -> audioTask(this), "local-asr-audio");
            thread.setDaemon(true);
            thread.start();
            this.audioThread = thread;
        }
    }

    public final void runAudioLoop() {
        try {
            // Reads at most 640 bytes (20 ms) at a time, and sleeps 10 ms whenever a read returns
            // nothing.
            byte[] pcm = new byte[640];
            while (audioLoopActive && !released) {
                BaseAudioRecorder recorder = this.backend;
                if (recorder == null) {
                    break;
                }

                int readSize = recorder.readPcm(pcm, 0, pcm.length);
                if (readSize <= 0) {
                    Thread.sleep(10L);
                    continue;
                }

                // Only the bytes actually read are appended; a short read is trimmed to its
                // length.
                byte[] chunk = readSize == pcm.length ? pcm.clone() : Arrays.copyOf(pcm, readSize);
                long totalPosition = timeline.append(chunk);
                // With full 640-byte reads, 12 reads give 7680 bytes, which is below 8000, so VAD
                // is requested on the 13th read at 8320 bytes.
                if (totalPosition - lastFedPosition >= MIN_FEED_BYTES) {
                    lastFedPosition = totalPosition;
                    requestVadUpTo(totalPosition);
                }

                // The segment length cap and previews are checked on every read, not only at VAD
                // hand-offs.
                checkSegmentLength(totalPosition);
                emitPreview(totalPosition);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void stopAudioThread() {
        try {
            // Clearing the flag ends the loop at its next check; join then waits at most 500 ms,
            // and the reference is dropped whether or not the thread has exited.
            audioLoopActive = false;

            Thread thread = this.audioThread;
            if (thread != null) {
                thread.join(500L);
            }

            this.audioThread = null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rejects unsupported languages with errorCode 6 and onError. If the requested engine kind is
     * already loaded, it only switches the language on the current handle; otherwise it builds a
     * new engine first, so a failed build leaves the old engine in use.
     */
    public final boolean setLanguage(@Nullable String lang) {
        this.errorCode = 0;
        this.errorMessage = null;
        String normalized = this.normalizeLanguage(lang);
        int engine = LocalAsrNative.INSTANCE.nativeEngineForLanguage(normalized);
        if (normalized.length() == 0 || Intrinsics.areEqual(normalized, "auto") || engine == -1) {
            this.errorCode = 6;
            this.errorMessage = "Unsupported LocalASR language: " + lang;
            this.onError(6, "Unsupported LocalASR language: " + lang);
            return false;
        } else {
            long handle = this.nativeHandle;
            if (handle == 0L) {
                this.errorCode = 11;
                this.errorMessage = "LocalASR is not initialized";
                return false;
            } else {
                int currentEngine = LocalAsrNative.INSTANCE.nativeEngine(handle);
                // A replacement of 0 means the existing engine is kept and only its language is
                // set.
                long replacement = currentEngine == engine ? 0L : this.createEngine(normalized, false);
                if (currentEngine != engine && replacement == 0L) {
                    return false;
                } else {
                    boolean wasRunning = this.audioLoopActive;
                    if (wasRunning) {
                        this.stopAudioThread();
                    }

                    // The audio loop is stopped and the open segment flushed before the swap, so
                    // that segment's final request runs on the old handle it captured.
                    this.resetVad();
                    this.sessionId.incrementAndGet();
                    boolean success;
                    if (replacement == 0L) {
                        synchronized (this.nativeLock) {
                            success = LocalAsrNative.INSTANCE.nativeSetLanguage(handle, normalized);
                        }
                    } else {
                        // The new handle is published before the old one is destroyed, so new
                        // requests never see the freed handle.
                        this.nativeHandle = replacement;
                        // The new engine's VAD timestamps start from the current timeline position.
                        this.timeOffset = this.timeline.totalLength();
                        synchronized (this.nativeLock) {
                            LocalAsrNative.INSTANCE.nativeDestroy(handle);
                            success = true;
                        }
                    }

                    if (!success) {
                        this.errorCode = 11;
                        // The error is read from the handle whose set-language call failed.
                        this.errorMessage = LocalAsrNative.INSTANCE.nativeLastError(handle);
                    }

                    // The loop restarts only if it was running and no pause or release happened
                    // meanwhile.
                    if (wasRunning && !this.released && !this.paused) {
                        this.startAudioThread();
                    }

                    return success;
                }
            }
        }
    }

    /**
     * Returns 0 on failure after setting errorCode 11 and errorMessage; onError is called only
     * when callbackOnError is true.
     */
    public final long createEngine(String language, boolean callbackOnError) {
        LocalAsrNative nativeApi = LocalAsrNative.INSTANCE;
        AssetManager assets = this.appContext.getAssets();

        String nativeLibraryDir = this.appContext.getApplicationInfo().nativeLibraryDir;
        long handle = nativeApi.nativeCreate(
                assets,
                this.senseVoiceAsset,
                this.whisperAsset,
                this.vadAsset,
                language,
                ENGINE_THREADS,
                nativeLibraryDir
        );
        if (handle == 0L) {
            String msg = nativeApi.nativeLastError(0L);
            this.errorCode = 11;
            this.errorMessage = msg;
            if (callbackOnError) {
                this.onError(11, msg);
            }
        }

        return handle;
    }

    /**
     * Backslashes are treated as slashes. The path is rejected if blank, if it lacks the suffix
     * (compared case-insensitively), if it starts with "/", or if any component is exactly "..".
     * For example, "models\\vad.GGUF" passes for ".gguf", while "a/../b.gguf" and "/x.bin" fail.
     */
    public final boolean isSafeAssetPath(String value, String requiredSuffix) {
        String normalized = StringsKt.replace(value, '\\', '/', false);
        if (!StringsKt.isBlank(normalized)) {
            String lower = normalized.toLowerCase(Locale.ROOT);
            if (StringsKt.endsWith(lower, requiredSuffix, false) && !StringsKt.startsWith(normalized, '/', false)) {
                List<String> parts = StringsKt.split(normalized, new char[]{'/'}, false, 0);
                Iterator<String> iterator = parts.iterator();
                while (iterator.hasNext()) {
                    if (Intrinsics.areEqual(iterator.next(), "..")) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Requests coalesce: if 8320 and 16640 are requested before the task runs, one feed covers
     * processedPosition to 16640.
     */
    public final void requestVadUpTo(long totalPosition) {
        this.pendingVadPosition.accumulateAndGet(totalPosition, LocalAsrStream::maxLong);
        if (this.vadScheduled.compareAndSet(false, true)) {
            this.vadExecutor.execute(() -> {
                vadTaskSubmit(this);
            });
        }
    }

    /**
     * Each pass takes the newest pending position and feeds audio from processedPosition up to it.
     * processedPosition advances even when the slice is empty, no engine exists or the feed fails,
     * so the same audio is never retried.
     */
    public final void processVadQueue() {
        try {
            while (true) {
                long totalPosition = this.pendingVadPosition.getAndSet(NO_POSITION);
                if (totalPosition == NO_POSITION || totalPosition <= this.processedPosition) {
                    return;
                }

                long startPosition = this.processedPosition;
                // Audio already discarded from the timeline is clipped from the slice and so is
                // never fed.
                byte[] audio = this.timeline.slice(startPosition, totalPosition);
                if (audio.length == 0) {
                    this.processedPosition = totalPosition;
                    continue;
                }

                long handle = this.nativeHandle;
                if (handle == 0L) {
                    this.processedPosition = totalPosition;
                    continue;
                }

                int[] segments;
                synchronized (this.vadLock) {
                    segments = LocalAsrNative.INSTANCE.nativeVadStreamFeed(handle, audio);
                }

                if (segments == null) {
                    this.onError(11, LocalAsrNative.INSTANCE.nativeVadLastError(handle));
                    this.processedPosition = totalPosition;
                    continue;
                }

                this.processedPosition = totalPosition;

                // Events come as triples: kind, start ms, end ms, relative to the engine's stream start.
                for (int index = 0; index + 2 < segments.length; index += SEGMENT_STEP) {
                    int type = segments[index];
                    // A VAD start at 1200 ms with timeOffset 64000 gives 1200 * 32 + 64000 =
                    // 102400 bytes.
                    long base = this.timeOffset;
                    long relativeStart = segments[index + 1];
                    long startOffset = relativeStart * BYTES_PER_MS + base;
                    long endOffset = base + segments[index + 2] * (long) BYTES_PER_MS;
                    Long eventPosition = null;
                    if (type != KIND_START) {
                        if (type == KIND_END) {
                            synchronized (this.resultLock) {
                                Long segmentStart = this.speechStart;
                                // An end event is used only while a segment is open and when it
                                // lies after that segment's start; otherwise it is ignored.
                                if (segmentStart != null && endOffset > segmentStart) {
                                    eventPosition = endOffset;
                                }
                            }

                            if (eventPosition != null) {
                                // finishSegment is called outside resultLock because it takes the
                                // lock itself and then enqueues work.
                                this.finishSegment(eventPosition, false);
                            }
                        }
                    } else {
                        synchronized (this.resultLock) {
                            // A start is accepted only when no segment is open and it is not
                            // inside the previous final segment.
                            if (this.speechStart == null && startOffset >= this.lastFinalEnd) {
                                // The start is raised to the retained window and to lastFinalEnd:
                                // with baseOffset 100000, lastFinalEnd 90000 and startOffset
                                // 95000, the segment starts at 100000.
                                long segmentStart = Math.max(this.timeline.getOffset(), Math.max(this.lastFinalEnd, startOffset));
                                this.speechStart = segmentStart;
                                this.lastPreviewPosition = segmentStart;
                                // A new segment restores the default preview pacing, clears the
                                // last partial text and bumps segmentId, which invalidates
                                // previews of the old segment.
                                this.previewIntervalBytes = DEFAULT_PREVIEW_BYTES;
                                this.segmentId.incrementAndGet();
                                this.lastText = "";
                                eventPosition = segmentStart;
                            }
                        }

                        if (eventPosition != null) {
                            this.onSegmentStart("", (int) (eventPosition / BYTES_PER_MS));
                        }
                    }
                }
            }
        } finally {
            // The flag is cleared before pending work is checked again. A request that arrived
            // after the last getAndSet but before this point would otherwise wait for the next
            // requestVadUpTo.
            this.vadScheduled.set(false);
            if (this.pendingVadPosition.get() > this.processedPosition && this.vadScheduled.compareAndSet(false, true)) {
                this.vadExecutor.execute(() -> {
                    vadTaskRequeue(this);
                });
            }
        }
    }

    public final void enqueueRequest(LocalAsrStream.InferenceRequest request) {
        // Both branches drop queued previews and keep queued finals in order before appending, so
        // a newer preview replaces an older one and a final request overtakes pending previews.
        synchronized (this.queueLock) {
            // Pending previews are dropped; queued final requests are kept.
            if (request.isFinal()) {
                Collection<LocalAsrStream.InferenceRequest> kept = new ArrayList<>();
                for (LocalAsrStream.InferenceRequest queued : this.requests) {
                    if (queued.isFinal()) {
                        kept.add(queued);
                    }
                }

                this.requests.clear();
                this.requests.addAll(kept);
                this.requests.addLast(request);
            } else {
                Collection<LocalAsrStream.InferenceRequest> kept = new ArrayList<>();
                for (LocalAsrStream.InferenceRequest queued : this.requests) {
                    if (queued.isFinal()) {
                        kept.add(queued);
                    }
                }

                this.requests.clear();
                this.requests.addAll(kept);
                this.requests.addLast(request);
            }
        }

        if (this.workerScheduled.compareAndSet(false, true)) {
            this.inferenceExecutor.execute(() -> {
                startInferenceWorker(this);
            });
        }
    }

    /**
     * Requests are taken one at a time under queueLock and transcribed outside it under
     * nativeLock. Each request's completion future is completed on every path through the loop,
     * including skips and exceptions, which releases callers of finishSegment that wait.
     */
    public final void processInferenceQueue() {
        try {
            while (true) {
                LocalAsrStream.InferenceRequest task;
                String changedText = null;
                synchronized (this.queueLock) {
                    task = this.requests.isEmpty() ? null : this.requests.removeFirst();
                }

                if (task == null) {
                    return;
                }

                CompletableFuture<Unit> completion;
                try {
                    long handle = task.getHandle();
                    // Nothing to transcribe without an engine or with less than 25 ms of audio.
                    if (handle == 0L || task.getPcm().length < 800) {
                        completion = task.getCompletionFuture();
                        if (completion == null) {
                            continue;
                        }

                        completion.complete(Unit.INSTANCE);
                        continue;
                    }

                    long start = SystemClock.elapsedRealtime();
                    String result;
                    synchronized (this.nativeLock) {
                        // Uses the handle stored in the request, not the current nativeHandle.
                        result = LocalAsrNative.INSTANCE.nativeTranscribe(handle, task.getPcm());
                    }

                    if (result != null) {
                        long duration = SystemClock.elapsedRealtime() - start;
                        if (!task.isFinal()) {
                            // Only preview durations adjust preview pacing.
                            this.adjustPreviewInterval(duration);
                        }

                        // Results from an older session are dropped. Previews must also match the
                        // current segment: a preview of segment 5 that finishes after the segment
                        // closed, when segmentId is 6, is discarded.
                        if (task.getSession() == this.sessionId.get() && (task.isFinal() || task.getSegment() == this.segmentId.get())) {
                            if (task.isFinal()) {
                                this.onFinalResult(result);
                            } else {
                                synchronized (this.resultLock) {
                                    // Identical consecutive partial text is not reported again.
                                    if (!Intrinsics.areEqual(result, this.lastText)) {
                                        this.lastText = result;
                                        changedText = result;
                                    }
                                }

                                if (changedText != null) {
                                    this.onPartialResult(changedText);
                                }
                            }
                        }
                    } else {
                        // A null result is reported with code 11 and is not retried.
                        this.onError(11, LocalAsrNative.INSTANCE.nativeLastError(handle));
                    }
                } catch (Throwable e) {
                    CompletableFuture<Unit> failed = task.getCompletionFuture();
                    if (failed != null) {
                        failed.complete(Unit.INSTANCE);
                    }

                    // Rethrowing ends this drain; the finally block still reschedules if requests
                    // remain.
                    throw e;
                }

                completion = task.getCompletionFuture();
                if (completion != null) {
                    completion.complete(Unit.INSTANCE);
                }
            }
        } finally {
            // Same clear-then-recheck as the VAD drain, so a request enqueued while this drain was
            // exiting still gets a worker.
            this.workerScheduled.set(false);
            boolean hasPending;
            synchronized (this.queueLock) {
                hasPending = !this.requests.isEmpty();
            }

            if (hasPending && this.workerScheduled.compareAndSet(false, true)) {
                this.inferenceExecutor.execute(() -> {
                    inferenceTask(this);
                });
            }
        }
    }

    /**
     * Does nothing when no segment is open. The end is clamped between the start and the current
     * length: with start 32000, endPosition 200000 and total length 150000, the end is 150000.
     */
    public final void finishSegment(long endPosition, boolean wait) {
        long totalLength = this.timeline.totalLength();
        long start;
        long effectiveEnd;
        long segment;
        synchronized (this.resultLock) {
            Long segmentStart = this.speechStart;
            if (segmentStart == null) {
                return;
            }

            start = segmentStart;
            effectiveEnd = Math.max(start, Math.min(endPosition, totalLength));
            this.speechStart = null;
            segment = this.segmentId.get();
            // Bumped while the segment closes, so its in-flight previews are dropped on delivery.
            this.segmentId.incrementAndGet();
            this.lastFinalEnd = Math.max(this.lastFinalEnd, effectiveEnd);
        }

        this.onSegmentEnd((int) (effectiveEnd / BYTES_PER_MS));
        CompletableFuture<Unit> future = new CompletableFuture<>();
        this.enqueueRequest(
                new InferenceRequest(
                        this.timeline.slice(start, effectiveEnd),
                        this.sessionId.get(),
                        segment,
                        true,
                        future,
                        this.nativeHandle
                )
        );
        if (wait) {
            // Blocks until the inference thread finishes this request; called from that same
            // thread, it would wait on itself.
            future.join();
        }
    }

    public final void checkSegmentLength(long totalPosition) {
        Long cutPosition;
        synchronized (this.resultLock) {
            Long segmentStart = this.speechStart;
            if (segmentStart == null) {
                return;
            }

            // With speechStart 100000, a position of 580000 is 480000 bytes in and closes the
            // segment there.
            cutPosition = totalPosition - segmentStart >= MAX_SEGMENT_BYTES ? totalPosition : null;
        }

        if (cutPosition != null) {
            this.finishSegment(cutPosition, false);
        }
    }

    /**
     * Queues a preview only when the engine supports previews, a segment is open and
     * previewIntervalBytes have passed since the last one. Each preview transcribes the whole
     * segment so far, not only the new audio; with start and last preview at 64000 and an interval
     * of 32000, the first preview is sent once the total reaches 96000.
     */
    public final void emitPreview(long totalPosition) {
        long handle = this.nativeHandle;
        if (handle != 0L && LocalAsrNative.INSTANCE.nativeSupportsPreview(handle)) {
            long start;
            long segment;
            synchronized (this.resultLock) {
                Long segmentStart = this.speechStart;
                if (segmentStart == null) {
                    return;
                }

                start = segmentStart;
                if (totalPosition - this.lastPreviewPosition < this.previewIntervalBytes) {
                    return;
                }

                this.lastPreviewPosition = totalPosition;
                segment = this.segmentId.get();
            }
            this.enqueueRequest(
                    new InferenceRequest(
                            this.timeline.slice(start, totalPosition),
                            this.sessionId.get(),
                            segment,
                            false,
                            null,
                            handle
                    )
            );
        }
    }

    public final void waitForProcessed(long position) throws InterruptedException, ExecutionException {
        // Each pass requests VAD up to position and then waits for an empty task queued behind it.
        // The loop repeats if the drain rescheduled itself. Calling this from the VAD thread would
        // block on its own queue.
        while (this.processedPosition < position) {
            this.requestVadUpTo(position);
            this.vadExecutor.submit(() -> {
                noop();
            }).get();
        }
    }

    /**
     * Feeds VAD up to the length at entry so pending start and end events are applied, closes any
     * open segment and waits for its final result, waits for the inference queue, and then resets
     * the native VAD stream. Positions are set to that entry length, so audio appended afterwards
     * is fed on a later request.
     */
    public final void resetVad() {
        try {
            long totalPosition = this.timeline.totalLength();
            this.waitForProcessed(totalPosition);
            // Uses a fresh length so audio appended during the VAD wait is included in the final
            // segment.
            this.finishSegment(this.timeline.totalLength(), true);
            this.inferenceExecutor.submit(() -> {
                vadBarrier();
            }).get();
            long handle = this.nativeHandle;
            if (handle != 0L) {
                synchronized (this.vadLock) {
                    LocalAsrNative.INSTANCE.nativeVadStreamReset(handle);
                }
            }

            this.pendingVadPosition.set(NO_POSITION);
            this.processedPosition = totalPosition;
            this.lastFedPosition = totalPosition;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Slower previews are spaced further apart: a 700 ms transcription gives 1000 ms, which is
     * 32000 bytes, before the next preview.
     */
    public final void adjustPreviewInterval(long elapsedMs) {
        int intervalMs;
        if (elapsedMs <= 500L) {
            intervalMs = 800;
        } else if (elapsedMs <= 1000L) {
            intervalMs = 1000;
        } else if (elapsedMs <= 2000L) {
            intervalMs = 1500;
        } else {
            intervalMs = 2000;
        }

        this.previewIntervalBytes = (long) intervalMs * BYTES_PER_MS;
        Log.d("Bridge", "LocalASR preview " + elapsedMs + "ms, next interval " + intervalMs + "ms");
    }

    /**
     * Trims, lowercases, turns underscores into dashes and keeps the part before the first dash,
     * so " pt_BR " becomes "pt". Null, or a value such as "-x" whose first part is empty, gives
     * "".
     */
    public final String normalizeLanguage(String value) {
        if (value != null) {
            String normalized = StringsKt.trim(value).toString();
            normalized = normalized.toLowerCase(Locale.ROOT);
            String dashed = StringsKt.replace(normalized, '_', '-', false);
            String primary = StringsKt.substringBefore(dashed, '-', dashed);
            if (primary.length() > 0) {
                return primary;
            }
        }

        return "";
    }

    // Kotlin has no checked exceptions; rethrow them unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds no state; it exists only as the type of the Companion field.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Immutable snapshot taken at enqueue time: audio, session and segment ids, final flag and
     * engine handle. In this class only final requests carry a completion future, which lets
     * finishSegment wait.
     */
    public static final class InferenceRequest {
        @NotNull
        public final byte[] pcm;
        public final long session;
        public final long segment;
        public final boolean finalResult;
        @Nullable
        public final CompletableFuture<Unit> completion;
        public final long handle;

        public InferenceRequest(@NotNull byte[] pcm, long session, long segment, boolean finalResult, @Nullable CompletableFuture<Unit> completion, long handle) {
            this.pcm = pcm;
            this.session = session;
            this.segment = segment;
            this.finalResult = finalResult;
            this.completion = completion;
            this.handle = handle;
        }

        /**
         * Bit 0x10 of defaultsMask makes the fifth argument, completion, null.
         */
        public InferenceRequest(byte[] pcm, long session, long segment, boolean finalResult, CompletableFuture<Unit> completion, long handle, int defaultsMask, DefaultConstructorMarker marker) {
            this(pcm, session, segment, finalResult, (defaultsMask & 0x10) != 0 ? null : completion, handle);
        }

        /**
         * The componentN accessors return the fields in constructor order, for destructuring.
         */
        @NotNull
        public final byte[] component1() {
            return this.pcm;
        }

        public final long component2() {
            return this.session;
        }

        public final long component3() {
            return this.segment;
        }

        public final boolean component4() {
            return this.finalResult;
        }

        @Nullable
        public final CompletableFuture<Unit> component5() {
            return this.completion;
        }

        public final long component6() {
            return this.handle;
        }

        @NotNull
        public final InferenceRequest copy(@NotNull byte[] pcm, long session, long segment, boolean finalResult, @Nullable CompletableFuture<Unit> completion, long handle) {
            return new InferenceRequest(pcm, session, segment, finalResult, completion, handle);
        }

        @NotNull
        public final byte[] getPcm() {
            return this.pcm;
        }

        public final long getSession() {
            return this.session;
        }

        public final long getSegment() {
            return this.segment;
        }

        public final boolean isFinal() {
            return this.finalResult;
        }

        @Nullable
        public final CompletableFuture<Unit> getCompletionFuture() {
            return this.completion;
        }

        public final long getHandle() {
            return this.handle;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof InferenceRequest)) {
                return false;
            }
            InferenceRequest request = (InferenceRequest) other;
            // pcm goes through Intrinsics.areEqual, which uses the array's own equals, and that
            // compares array identity rather than contents.
            if (!Intrinsics.areEqual(this.pcm, request.pcm)) {
                return false;
            }
            if (this.session != request.session) {
                return false;
            }
            if (this.segment != request.segment) {
                return false;
            }
            if (this.finalResult != request.finalResult) {
                return false;
            }
            if (!Intrinsics.areEqual(this.completion, request.completion)) {
                return false;
            }
            return this.handle == request.handle;
        }

        @Override
        public int hashCode() {
            int result = (((Arrays.hashCode(this.pcm) * 31 + Long.hashCode(this.session)) * 31 + Long.hashCode(this.segment)) * 31
                    + Boolean.hashCode(this.finalResult)) * 31;
            CompletableFuture<Unit> future = this.completion;
            return (result + (future == null ? 0 : future.hashCode())) * 31 + Long.hashCode(this.handle);
        }

        @Override
        @NotNull
        public String toString() {
            // Prints every pcm byte, so the text grows with the segment and can reach 640000
            // values.
            return "InferenceRequest(pcm=" + Arrays.toString(this.pcm) + ", session=" + this.session + ", segment=" + this.segment
                    + ", finalResult=" + this.finalResult + ", completion=" + this.completion + ", handle=" + this.handle + ")";
        }
    }

    /**
     * Holds the newest capacity bytes, plus baseOffset, the number of bytes discarded from the
     * front, so absolute positions stay valid as old audio is dropped. append, slice and
     * totalLength synchronize on the timeline.
     */
    public static final class PcmTimeline {

        public long baseOffset;
        public final int capacity;
        @NotNull
        public ByteArrayOutputStream buffer;

        public PcmTimeline(int capacity) {
            this.capacity = capacity;
            this.buffer = new ByteArrayOutputStream();
        }

        public final synchronized long append(@NotNull byte[] chunk) throws IOException {
            this.buffer.write(chunk);
            // Past capacity only the last capacity bytes are kept. With 640000 capacity and 640640
            // bytes after a write, 640 bytes are dropped, baseOffset grows by 640, and the
            // returned total is baseOffset + 640000.
            if (this.buffer.size() > this.capacity) {
                byte[] data = this.buffer.toByteArray();
                int drop = data.length - this.capacity;
                ByteArrayOutputStream trimmed = new ByteArrayOutputStream(this.capacity);
                trimmed.write(data, drop, this.capacity);
                this.buffer = trimmed;
                this.baseOffset += drop;
            }

            return this.baseOffset + this.buffer.size();
        }

        public final long totalLength() {
            long total;
            synchronized (this) {
                total = this.baseOffset + this.buffer.size();
            }
            return total;
        }

        /**
         * First absolute position still held; earlier positions can no longer be sliced.
         */
        public final long getOffset() {
            return this.baseOffset;
        }

        @NotNull
        public final synchronized byte[] slice(long startPosition, long endPosition) {
            byte[] data = this.buffer.toByteArray();
            int start = RangesKt.coerceIn((int) (Math.max(startPosition, this.baseOffset) - this.baseOffset), 0, data.length);
            int end = RangesKt.coerceIn((int) (Math.min(endPosition, this.baseOffset + data.length) - this.baseOffset), start, data.length);
            return ArraysKt.copyOfRange(data, start, end);
        }
    }
}
