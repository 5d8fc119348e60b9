/*
 * Base MIDlet that keeps three device settings (sound, vibration, flash) and a set number of game
 * byte records in one record store, and switches the display between the subclass's menu list and
 * its game canvas. Each store access opens the store, reads or writes, and closes it again, so no
 * handle stays open between calls. Settings are loaded on the first startApp and written back by
 * the setters. Sound and vibration calls check the cached flags and swallow most device errors.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMIDlet
        extends MIDlet {
    /**
     * Guards startApp, which the platform can call again after each pause, so the settings are
     * loaded only once.
     */
    private boolean started;
    private static Sound music;
    /**
     * Last constructed MIDlet; openStore names the store after its runtime class, so each subclass
     * gets its own store.
     */
    private static GameMIDlet instance;
    /**
     * Setting flags start on and are replaced in startApp; a record still holding its default byte
     * -1 also reads as on, since only 0 means off.
     */
    private static boolean soundOn = true;
    private static boolean vibraOn = true;
    private static boolean flashOn = true;
    private static RecordStore store = null;
    /**
     * Set once the canvas thread has been started, so later showCanvas calls only switch the
     * display.
     */
    private boolean canvasStarted;
    /**
     * Number of game records the subclass asked for, not counting the three setting records;
     * static, so the last constructor call decides it.
     */
    private static int recordCount;
    boolean paused;
    private boolean inGame;

    public abstract GameCanvas getCanvas();

    public abstract List getList();

    public GameMIDlet() {
        this(0);
    }

    public GameMIDlet(int n) {
        recordCount = n;
        GameMIDlet.instance = this;
    }

    protected void startApp() {
        if (!this.started) {
            this.started = true;
            GameMIDlet.openStore();
            GameMIDlet.soundOn = GameMIDlet.getRecord(1)[0] != 0;
            GameMIDlet.vibraOn = GameMIDlet.getRecord(2)[0] != 0;
            GameMIDlet.flashOn = GameMIDlet.getRecord(3)[0] != 0;
            GameMIDlet.closeStore();
        }
    }

    public boolean isInGame() {
        return this.inGame;
    }

    public void setInGame(boolean inGame) {
        this.inGame = inGame;
    }

    /**
     * Pausing during a game swaps to the menu list and stops the current sound; outside a game
     * nothing changes.
     */
    protected void pauseApp() {
        if (this.inGame) {
            this.showList();
            GameMIDlet.stopSound();
        }
    }

    public void showDisplayable(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }

    protected void destroyApp(boolean unconditional) {
        GameMIDlet.stopSound();
        super.notifyDestroyed();
    }

    public void showList() {
        this.showDisplayable(this.getList());
    }

    /**
     * The canvas runs as a Runnable on its own thread, started on the first call only; this relies
     * on getCanvas returning the same object every time.
     */
    public void showCanvas() {
        if (!this.canvasStarted) {
            this.canvasStarted = true;
            new Thread(this.getCanvas()).start();
        }
        this.showDisplayable(this.getCanvas());
    }

    public void showAlert(String title, String text, Displayable next) {
        this.showDisplayable(new Alert(this, title, text, next));
    }

    public void onReady() {
        this.showList();
    }

    // records 1-3 hold the settings, game records follow from record 4
    private static void openStore() {
        // Creates the store if absent and tops it up to recordCount + 3 one-byte records holding
        // -1, e.g. recordCount 2 and a new empty store gives 5 added records. If opening fails,
        // store stays null and getRecord then returns the default array.
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(GameMIDlet.instance.getClass().getName(), true);
                int missing = recordCount + 3 - store.getNumRecords();
                if (missing > 0) {
                    byte[] defaultRecord = new byte[]{-1};
                    for (int n = 0; n < missing; ++n) {
                        store.addRecord(defaultRecord, 0, 1);
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    private static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
            // Cleared even if closing failed, so the next openStore opens a fresh handle.
            store = null;
        }
    }

    /**
     * Only the upper bound is checked, so negative indexes pass: the setters use -3, -2 and -1 to
     * reach setting records 1, 2 and 3 through the same index + 4 mapping.
     */
    private static void checkIndex(int n) {
        if (n >= recordCount) {
            throw new RuntimeException(new StringBuffer().append("Invalid Record index:").append(n).toString());
        }
    }

    public static void writeRecord(int index, byte[] data) {
        GameMIDlet.checkIndex(index);
        GameMIDlet.openStore();
        GameMIDlet.setRecord(index + 4, data);
        GameMIDlet.closeStore();
    }

    public static byte[] readRecord(int index) {
        GameMIDlet.checkIndex(index);
        GameMIDlet.openStore();
        byte[] record = GameMIDlet.getRecord(index + 4);
        GameMIDlet.closeStore();
        return record;
    }

    public static void writeByte(int index, byte data) {
        GameMIDlet.writeRecord(index, new byte[]{data});
    }

    public static byte readByte(int index) {
    	 return GameMIDlet.readRecord(index)[0];
    }

    private static void setRecord(int n, byte[] data) {
        try {
            if (store != null){
                store.setRecord(n, data, 0, data.length);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Returns the stored bytes, or a new one-byte array holding -1 when the store is closed, the
     * record is empty or reading fails, so readByte always has an element to read.
     */
    private static byte[] getRecord(int n) {
        try {
            if (store != null) {
                byte[] record = store.getRecord(n);
                if (record != null) {
                    return record;
                }
            }
        } catch (Exception exception) {
        }
        return new byte[]{-1};
    }

    /**
     * The current sound is stopped before the flag flips, because stopSound does nothing once
     * soundOn is false; the new value is saved as 1 or 0 in record 1 via index -3.
     */
    public static void setSound(boolean value) {
        if (soundOn != value) {
            if (soundOn) {
                GameMIDlet.stopSound();
            }
            soundOn = value;
            GameMIDlet.writeByte(-3, value ? (byte) 1 : 0);
        }
    }

    public static void setVibra(boolean value) {
        if (vibraOn != value) {
            // Vibration is stopped while vibraOn is still true, since stopVibra checks the flag
            // too.
            if (!value) {
                GameMIDlet.stopVibra();
            }
            vibraOn = value;
            GameMIDlet.writeByte(-2, value ? (byte) 1 : 0);
        }
    }

    public static void setFlash(boolean value) {
        if (flashOn != value) {
            flashOn = value;
            GameMIDlet.writeByte(-1, value ? (byte) 1 : 0);
        }
    }

    public static boolean isSound() {
        return soundOn;
    }

    public static boolean isVibra() {
        return vibraOn;
    }

    public static boolean isFlash() {
        return flashOn;
    }

    /**
     * An IllegalArgumentException from the device is passed to the outer handler, which turns
     * vibration off and saves that; any other error is ignored.
     */
    public static void vibrate(int frequency, long duration) {
        try {
            if (vibraOn) {
                try {
                    DeviceControl.startVibra(frequency, duration);
                } catch (IllegalArgumentException e) {
                    throw e;
                } catch (Throwable thrown) {
                }
            }
        } catch (IllegalArgumentException e) {
            GameMIDlet.setVibra(false);
        }
    }

    public static void stopVibra() {
        try {
            if (vibraOn) {
                try {
                    DeviceControl.stopVibra();
                } catch (Throwable thrown) {
                }
            }
        } catch (IllegalArgumentException e) {
            GameMIDlet.setVibra(false);
        }
    }

    public static void playSound(Sound sound) {
        if (soundOn) {
            try {
                // A single play; the sound is remembered so stopSound can stop it, and a failed
                // play leaves music unchanged.
                sound.play(1);
                music = sound;
            } catch (Throwable thrown) {
            }
        }
    }

    public static void loopSound(Sound sound) {
        if (soundOn) {
            try {
                // A loop count of 0 repeats the sound until it is stopped.
                sound.play(0);
                music = sound;
            } catch (Throwable thrown) {
            }
        }
    }

    /**
     * Only the last sound started through playSound or loopSound is stopped.
     */
    public static void stopSound() {
        if (soundOn && music != null) {
            music.stop();
            music = null;
        }
    }
}
