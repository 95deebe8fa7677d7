/*
 * Runs the Pipeline game as a MIDlet: the constructor records the single instance, builds the
 * sounds and creates the canvas, and the lifecycle callbacks and static helpers all work through
 * these shared statics. pauseApp and pauseGame set the paused flag and call the canvas, while
 * startApp clears it and refreshes the canvas. Only one sound is tracked at a time, so each play
 * stops the last one started.
 */
package Pipeline;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Main;

public class Game extends MIDlet {
    public static boolean paused = false;
    public static boolean soundEnabled = true;
    static Sound[] sounds = new Sound[3];
    private static Game instance;
    private static PipelineCanvas canvas;
    /**
     * Index of the sound last started, or -1 when none is recorded; stopSound resets it to -1.
     */
    private static int currentSoundIndex = -1;
    private static final byte[] ringtone = new byte[]{
        0x02, 0x4A, 0x3A, 0x51, (byte) 0xCD, (byte) 0xBD,
        (byte) 0xB9, (byte) 0x9C, 0x04, 0x00,
        0x7D, 0x1C, (byte) 0x92, 0x6C, 0x27, 0x02,
        0x70, 0x41, 0x36, 0x13, (byte) 0xA1, 0x3A, 0x13,
        (byte) 0xA1, 0x3A, 0x13, 0x42, 0x4B, (byte) 0xC0,
        (byte) 0x9C, 0x0B,
        (byte) 0xC0, (byte) 0xAD, 0x0D, 0x44, (byte) 0xD4, 0x0D,
        0x40, (byte) 0xD3, 0x10, 0x6A, 0x06, (byte) 0xA0, 0x69, 0x09, 0x34, (byte) 0xC3, 0x0C, 0x2E, (byte) 0xC2, 0x70, 0x27, 0x04, 0x13, 0x61, 0x3A, 0x13,
        (byte) 0xA1, 0x3A, 0x13, (byte) 0xA1, 0x34, 0x24, (byte) 0xBC, 0x09, (byte) 0xC0, (byte) 0xBC, 0x0A, (byte) 0xD0, (byte) 0xD4, 0x4D, 0x40, (byte) 0xD4, 0x0D, 0x31, 0x06, (byte) 0xA0, 0x6A, 0x06, (byte) 0x90, (byte) 0x93, 0x48, 0x51, 0x36, 0x13,
        (byte) 0x81,
        0x38, 0x13, 0x62, 0x09, (byte) 0xC0,
        (byte) 0x9C,
        0x09,
        (byte) 0xB0,
        0x00
    };

    public Game() {
        // Static helpers such as pauseGame and exitGame reach the MIDlet through instance, so they
        // rely on this constructor having run first.
        instance = this;
        Game.initSounds();
        Game.canvas = new PipelineCanvas(Display.getDisplay(this));
    }

    public void destroyApp(boolean unconditional) {
        Game.stopSound();
        if (Game.canvas != null) {
            Game.canvas.pauseGame();
        }
    }

    private static void initSounds() {
        Game.sounds[0] = new Sound(440, 100L);
        Game.sounds[1] = new Sound(587, 100L);
        Game.sounds[2] = new Sound(ringtone, 1);
    }

    public static void main(String[] args) {
        // Starts the MicroEmulator launcher on this class with the system class loader, for
        // running outside a phone.
        Main.main(new String[]{"--appclassloader", "system", Game.class.getName()});
    }

    public void pauseApp() {
        Game.pauseGame();
    }

    public static void pauseGame() {
        Game.paused = true;
        Game.canvas.finishGame(true);
        instance.notifyPaused();
    }

    /**
     * For example, playSound(1, true) stops any current sound, starts the 587 Hz, 100 ms tone and
     * spins until it ends; an index such as 3 or -1 still stops the current sound, then plays
     * nothing.
     */
    public static void playSound(int i, boolean wait) {
        Game.stopSound();
        if (!Game.soundEnabled) {
            return;
        }
        if (i < 0 || i >= Game.sounds.length) {
            return;
        }
        if (Game.sounds[i] == null) {
            return;
        }
        Game.currentSoundIndex = i;
        Game.sounds[i].play(1);
        // Only the two tones can block the caller; index 2 returns at once even when wait is set.
        if (wait && i < 2) {
            // Busy-wait while the tone is still playing (state 0)
            while (Game.sounds[i].getState() == 0) {
                ;
            }
        }
    }

    public static void exitGame() {
        // destroyApp runs first so sound stops and the canvas is paused before the platform is
        // told the MIDlet is gone.
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public void startApp() {
        Game.paused = false;
        Game.canvas.refresh();
    }

    public static void stopSound() {
        if (Game.currentSoundIndex < 0 || Game.currentSoundIndex >= Game.sounds.length) {
            return;
        }
        if (Game.sounds[Game.currentSoundIndex] == null) {
            return;
        }
        Game.sounds[Game.currentSoundIndex].stop();
        Game.currentSoundIndex = -1;
    }
}
