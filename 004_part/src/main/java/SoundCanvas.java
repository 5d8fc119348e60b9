/*
 * Sets up sound and key codes for the game canvas. A static block probes the platform and the
 * media API once and picks the key codes; the probe also decides whether sound goes through media
 * players fed MIDI entries or through tone Sound objects fed .ott entries. loadSounds must run
 * before playSound, which stops whatever is playing and starts the requested clip once. stopSound
 * clears the current clip. Clip index i plays the pack entry numbered i + 1.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundCanvas extends FullCanvas {
  private static boolean isSmartphone, mediaAvailable;
  /**
   * playSound checks only musicEnabled; soundEnabled is not read here.
   */
  public static boolean soundEnabled = true, musicEnabled = true;
  public static final int keyUpCode;
  public static final int keyDownCode;
  public static final int keyLeftCode;
  public static final int keyRightCode;
  public static final int keyFireCode;
  private static Sound[] sounds;
  private static Sound currentSound;
  private static Player[] midiPlayers;
  private static Player currentPlayer;
  
  static {
    String platform = System.getProperty("microedition.platform");
    // Without a platform property the media API is never probed and both flags stay false.
    if (platform != null) {
      platform = platform.trim().toLowerCase();
      try {
        Class.forName("javax.microedition.media.Player");
        mediaAvailable = true;
      } catch (ClassNotFoundException e) { mediaAvailable = false; }
      if (mediaAvailable)
        isSmartphone = (platform.indexOf("3650") != -1);
      else
        isSmartphone = false;
    } else {
      mediaAvailable = false;
      isSmartphone = false;
    }
    // Key codes depend on the detected platform, so they are set after it
    keyUpCode = (isSmartphone ? Canvas.KEY_NUM1 : Canvas.KEY_NUM2);
    keyDownCode = (isSmartphone ? Canvas.KEY_NUM3 : Canvas.KEY_NUM8);
    keyLeftCode = (isSmartphone ? Canvas.KEY_NUM2 : Canvas.KEY_NUM4);
    keyRightCode = (isSmartphone ? Canvas.KEY_STAR : Canvas.KEY_NUM6);
    keyFireCode = (isSmartphone ? Canvas.KEY_POUND : Canvas.KEY_NUM5);
  }
  
  public SoundCanvas() { }
  
  public void loadSounds() {
    if (mediaAvailable || isSmartphone) {
      // Creates ten players, one for each pack entry from 1.mid to 10.mid. Each is realized and
      // prefetched here so that start has less to do at play time.
      midiPlayers = new Player[10];
      try {
        for (int i=0; i < midiPlayers.length; i++) {
          midiPlayers[i] = Manager.createPlayer(
              new ByteArrayInputStream( GameCanvas.readPackEntry( (i+1) + ".mid")),
              "audio/midi");
          midiPlayers[i].realize();
          midiPlayers[i].prefetch();
        }
      } catch (Exception e) { e.printStackTrace(); }
    } else {
      sounds = new Sound[10];
      // Fills the array from the last slot down; slot i still gets entry i + 1.
      for (int i = sounds.length; i-->0; ) {
        sounds[i] = new Sound( GameCanvas.readPackEntry( (i+1) + ".ott"), Sound.FORMAT_TONE);
      }
    }
  }
  public static void playSound(final int i) {
    // Errors are ignored, including a null or out-of-range slot, and then nothing plays.
    if (musicEnabled) try {
      stopSound();
      if (mediaAvailable || isSmartphone) {
        currentPlayer  = midiPlayers[i];
        currentPlayer.setLoopCount(1);
        currentPlayer.start();
      } else {
        currentSound = sounds[i];
        currentSound.play(1);
      }
    }
    catch (Exception e) { }
  }
  public static void stopSound() {
    if (mediaAvailable || isSmartphone) {
      try {
        if (currentPlayer != null) {
          currentPlayer.stop();
          currentPlayer = null;
        }
      }
      catch (Exception e) { }
    } else {
      // A tone Sound that has stopped playing is not cleared here and stays as currentSound until
      // a later call.
      if (currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING) {
        currentSound.stop();
        currentSound = null;
      }
    }
  }
  
  public static void onSoundKey(final int keyCode) { }
  public void setActive(final boolean tf) { }
  
  public void paint(Graphics g) {
    
  }
}
