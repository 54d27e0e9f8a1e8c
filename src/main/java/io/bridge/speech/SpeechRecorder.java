/*
 * Lifecycle contract for recognizers: start, pause, resume, then release.
 */
package io.bridge.speech;

public interface SpeechRecorder {
    public int getMethod();

    public boolean start(String path, boolean stream, String language);

    public void pause();

    public void resume();

    public void release();
}
