/*
 * Events of every recognizer. Each default hands the event, tagged with the recognizer's method,
 * to the one listener the app registers in LISTENER; with none registered the event is dropped.
 */
package io.bridge.speech;

import java.util.concurrent.atomic.AtomicReference;

public interface SpeechCallback {
    /**
     * Set by the app; an AtomicReference because events arrive on the recognizers' own threads.
     */
    AtomicReference<Listener> LISTENER = new AtomicReference<>();

    int getMethod();

    default void onReady() {
        this.dispatch("ready", null, 0);
    }

    default void onPartialResult(String text) {
        this.dispatch("partial", text, 0);
    }

    default void onFinalResult(String text) {
        this.dispatch("final", text, 0);
    }

    default void onSegmentStart(String text, int ms) {
        this.dispatch("segmentStart", text, ms);
    }

    default void onSegmentEnd(int ms) {
        this.dispatch("segmentEnd", null, ms);
    }

    default void onError(int code, String message) {
        this.dispatch("error", message, code);
    }

    private void dispatch(String event, String text, int value) {
        Listener listener = LISTENER.get();
        if (listener != null) {
            listener.onSpeechEvent(this.getMethod(), event, text, value);
        }
    }

    interface Listener {
        /**
         * value is the position in ms for segmentStart and segmentEnd, the code for error, else 0.
         */
        void onSpeechEvent(int method, String event, String text, int value);
    }
}
