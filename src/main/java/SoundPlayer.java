/*
 * Plays one of fourteen preloaded sounds at a time. preload fills the static player array from a
 * pack of size-prefixed entries, making the first three MIDI players and the rest AMR players.
 * Requests take two steps: queue or play only records the index and the loop count, and a later
 * playPending stops the running sound and starts the pending one. pause and resume act on the
 * current player through the paused flag, which also holds pending sounds back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public static int NO_SOUND = -1;
    /**
     * Shared by all instances; each construction replaces the array.
     */
    private static Player[] players;
    private int currentIndex;
    /**
     * Set by queue, then used by playPending or cleared by stop and by playPending when sound is
     * off.
     */
    private int pendingIndex;
    private int loopCount;
    private boolean paused = false;

    public SoundPlayer() {
        this.currentIndex = NO_SOUND;
        this.pendingIndex = NO_SOUND;
        players = new Player[14];
        // Loads every entry without consulting the loading tick.
        preload(true);
    }

    /**
     * With loadAll false, entry 0 is skipped and the canvas loading tick runs after each sound;
     * true is returned only when that tick asks to stop, false on completion and on error alike.
     */
    public static final boolean preload(boolean loadAll) {
        InputStream is = null;
        try {
            is = Top12Solitaire.midlet.getClass().getResourceAsStream("/res/sounds.pak");
            // The first table value plus two, halved, is the entry count; e.g. 28 gives 15, and
            // the skip passes the remaining 28 table bytes.
            int offset = (is.read() | (is.read() << 8)) + 2;
            is.skip(((offset / 2) - 1) * 2);
            if (!loadAll) {
                // Skips entry 0's data by its own size prefix.
                is.skip((is.read() & 255) + ((is.read() & 255) << 8));
            }
            int i = loadAll ? 0 : 1;
            while (i < 14) {
                int size = (is.read() & 255) + ((is.read() & 255) << 8);
                byte[] bytes = new byte[size];
                // readFully blocks until the whole sound is read, so a short read cannot leave the
                // buffer partly filled.
                new DataInputStream(is).readFully(bytes);
                // the first three sounds are music, the rest are effects
                if (i == 1 || i == 0 || i == 2) {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
                } else {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/amr");
                }
                // Realizing and prefetching now spares start from loading the media later.
                players[i].realize();
                players[i].prefetch();
                if (loadAll || !GameCanvas.instance.tickLoading()) {
                    i++;
                } else {
                    is.close();
                    return true;
                }
            }
            is.close();
            return false;
        } catch (Exception ex) {
            try {
                is.close();
            } catch (Exception e) {
            }
            return false;
        }
    }

    public final void queue(int soundIndex, int loopCount) {
        this.pendingIndex = soundIndex;
        this.loopCount = loopCount;
    }

    /**
     * Plays the sound once, with a loop count of 1.
     */
    public final void play(int soundIndex) {
        queue(soundIndex, 1);
    }

    /**
     * When soundEnabled is false, any pending sound is discarded instead of played.
     */
    public final void playPending() {
        if (GameCanvas.instance.soundEnabled) {
            if (this.pendingIndex != NO_SOUND && !this.paused) {
                // Only a running sound is stopped before the switch.
                if (this.currentIndex != NO_SOUND && players[this.currentIndex].getState() == Player.STARTED) {
                    try {
                        players[this.currentIndex].stop();
                    } catch (Exception e) {
                    }
                }
                try {
                    // Restarting the sound that was current waits 15 ms after stopping it.
                    if (this.currentIndex == this.pendingIndex) {
                        Thread.sleep(15);
                    }
                    this.currentIndex = this.pendingIndex;
                    this.pendingIndex = NO_SOUND;
                    try {
                        players[this.currentIndex].setLoopCount(this.loopCount);
                        players[this.currentIndex].start();
                    } catch (Exception ex) {
                    }
                } catch (Exception e2) {
                }
            }
        } else {
            this.pendingIndex = NO_SOUND;
        }
    }

    /**
     * If stop throws, currentIndex is kept; the pending sound is cleared in every case.
     */
    public final void stop() {
        if (this.currentIndex != NO_SOUND) {
            try {
                players[this.currentIndex].stop();
                this.currentIndex = NO_SOUND;
            } catch (Exception e) {
            }
        }
        this.pendingIndex = NO_SOUND;
    }

    /**
     * Only a started player is marked paused, so resume does nothing for a sound that has already
     * ended.
     */
    public final void pause() {
        if (this.currentIndex != NO_SOUND && players[this.currentIndex].getState() == Player.STARTED) {
            this.paused = true;
            try {
                players[this.currentIndex].stop();
            } catch (Exception e) {
            }
        }
    }

    public final void resume() {
        if (this.currentIndex != NO_SOUND && this.paused) {
            this.paused = false;
            try {
                players[this.currentIndex].start();
            } catch (Exception e) {
            }
        }
    }

    public final boolean isPlaying() {
        if (this.currentIndex != NO_SOUND && players[this.currentIndex].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Reports NO_SOUND once the current player is no longer started.
     */
    public final int getCurrentIndex() {
        if (this.currentIndex != NO_SOUND && players[this.currentIndex].getState() == Player.STARTED) {
            return this.currentIndex;
        }
        return NO_SOUND;
    }
}
