// Stand-in for the Nokia UI API's Sound: the speaker is a device the emulator does not have, so
// nothing is heard. The state is real: PLAYING after play, STOPPED after stop or once a clip
// played a finite number of times has run for its length, and the listener is told of the stop.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;

    /** Assumed length of one byte of tone data when played. */
    private static final int MILLIS_PER_BYTE = 20;

    private int state;
    private int length;
    private int run;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        length = data.length;
        state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
    }

    public synchronized void play(final int loop) {
        state = SOUND_PLAYING;
        final int thisRun = ++run;
        if (loop == 0) return;
        Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep((long) length * MILLIS_PER_BYTE * loop);
                } catch (InterruptedException e) {
                }
                synchronized (Sound.this) {
                    if (run != thisRun) return;
                }
                Sound.this.stop();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        synchronized (this) {
            if (state != SOUND_PLAYING) return;
            state = SOUND_STOPPED;
            run++;
        }
        if (listener != null) listener.soundStateChanged(this, SOUND_STOPPED);
    }

    public int getState() {
        return state;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }
}
