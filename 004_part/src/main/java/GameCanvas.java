/*
 * Drives a game shell drawn for a 176 by 208 pixel area. A frame loop in run() calls tick() to
 * advance a state machine keyed on the static gameState and then repaints, with paint() choosing
 * the drawing routine for the same state. Key presses are mapped to bit codes, kept as held bits
 * in keyState and queued in a three-slot static ring that menus read with consumeKey. Levels are
 * handed to GameScreen between states 5 and 9; static helpers read named entries from two
 * in-memory resource packs, settings and scores go to a record store, and scores are posted over
 * HTTP on a second thread that reuses run().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends SoundCanvas implements Runnable, CommandListener {
   private Display display;
   private static GameMidlet midlet;
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   /**
    * Bit set of keys currently held, using the codes from mapKey (2 up, 4 down, 8 left, 16 right,
    * 1024 fire, 2048 soft key, 512 anything else); GameScreen.update receives it on each playing
    * tick.
    */
   private int keyState;
   /**
    * Ring positions into keyQueue; equal positions mean empty, and both are reset together
    * whenever a key is consumed or the queue is cleared.
    */
   private static short keyReadPos;
   private static short keyWritePos;
   private static int[] keyQueue = new int[3];
   private static Random random = new Random();
   /**
    * Set once the frame loop starts; a later run() on another thread sees it true and performs the
    * upload instead of starting a second loop.
    */
   public boolean running;
   private ImageTile[] pipeTiles;
   private ImageTile pipeJoint;
   private String title;
   private int maxScroll;
   private int scrollOffset;
   private String[] lines;
   private ImageTile splash;
   private ImageTile logo;
   /**
    * Reused by several screens: x of the raised band on the menu logo, right edge of the revealed
    * strips in scrollPanel, and the 8.8 fixed-point y of the right logo half in the intro.
    */
   private int logoX;
   private int logoVelocity;
   private ImageTile[] characterSprites;
   private ImageTile background;
   private ImageTile[] arrowSprites;
   private int bgOffsetX;
   private int bgOffsetY;
   private int wobbleAngle;
   private int wobbleStep;
   private int wobbleScale;
   private int selectedCharacter;
   public int maxLevel = 1;
   private int startLevel;
   private int charSelectStep;
   private int scrollSpeed;
   /**
    * Also reused: vertical slide of the current reveal strip, 8.8 fixed-point y of the left logo
    * half in the intro, and the menu's slide-in distance in intro phase 3.
    */
   private int splashOffset;
   private TextField nameField;
   private Command okCommand;
   public static int frameCounter;
   /**
    * Multipurpose counter: splash countdown, intro phase 0 to 3, music icon frame in menus, and
    * the level number that state 5 passes to startGame.
    */
   private short animFrame;
   private String[] currentMenu;
   private String[] mainMenu;
   private String[] scoreMenu;
   private String[] endMenu;
   private int menuIndex;
   private ImageTile[] buttonIcons;
   private ImageTile[] arrowIcons;
   private ImageTile[] tooltipIcons;
   private static final byte[] stepPattern;
   private GameScreen currentLevel;
   /**
    * Screen state read by tick and paint: 0 splash, 2 intro, 3 playing, 4 character select, 5
    * start level, 7 menu, 9 leaving a level, 11 pause menu, 12 help over the level, 14 waiting for
    * upload, 6, 8, 10 and 13 text pages, 1000 waiting on the name form.
    */
   public static short gameState;
   /**
    * Whole contents of each pack resource, read once and kept, so reopening a pack needs no
    * further resource reads.
    */
   private static byte[] pack0Data;
   private static byte[] pack1Data;
   private static DataInputStream packStream;
   private static String loadedPack;
   private static String[] packNames;
   private static int[] packOffsets;
   private static short[] packSizes;
   /**
    * Offset packStream currently sits at, counted from the start of the pack data; readPackEntry
    * uses it to skip forward instead of rewinding.
    */
   private static int packPosition;
   private int[] highScores;
   private String[] highNames;
   private int bestScore;
   private String playerName;
   private boolean uploadEnabled;
   private boolean scoreUploaded;
   public static boolean usingDefaultName = true;
   private String uploadUrl;
   private String gameCode;
   private String portalCode;
   private String scoreBoardText;
   private ByteArrayOutputStream uploadBuffer;
   private DataOutputStream uploadWriter;
   /**
    * Size of the int-and-two-strings prefix of uploadBuffer; bytes after it are the masked part of
    * the request.
    */
   private int uploadHeaderLength;
   /**
    * Ninety entries of sine scaled to about 128, one per degree from 0 to 89, e.g. index 30 holds
    * 64; sin() mirrors it into the other quadrants.
    */
   private static final int[] sineTable = new int[]{
      0, 2, 4, 7, 9, 11, 13, 16, 18, 20, 
      22, 24, 27, 29, 31, 33, 35, 37, 40, 42, 
      44, 46, 48, 50, 52, 54, 56, 58, 60, 62, 
      64, 66, 68, 70, 72, 73, 75, 77, 79, 81, 
      82, 84, 86, 87, 89, 91, 92, 94, 95, 97, 
      98, 99, 101, 102, 104, 105, 106, 107, 109, 110, 
      111, 112, 113, 114, 115, 116, 117, 118, 119, 119, 
      120, 121, 122, 122, 123, 124, 124, 125, 125, 126, 
      126, 126, 127, 127, 127, 128, 128, 128, 128, 128
   };

   /**
    * Builds the menus, loads the first pack and the splash logo, shows the canvas and starts the
    * frame loop; with gameState at 0 the loop opens on the splash.
    */
   public GameCanvas(GameMidlet gameMidlet) {
      // The menus hold the very String objects from GameMidlet.strings, which lets updateMenu
      // identify a choice by reference comparison; endMenu shares strings[2] with mainMenu.
      this.mainMenu = new String[]{
         GameMidlet.strings[0], GameMidlet.strings[1], GameMidlet.strings[2], GameMidlet.strings[3], GameMidlet.strings[4], GameMidlet.strings[5]
      };
      this.scoreMenu = new String[]{
         GameMidlet.strings[7], GameMidlet.strings[8], GameMidlet.strings[9]
      };
      this.endMenu = new String[]{
         GameMidlet.strings[2], GameMidlet.strings[6]
      };
      this.playerName = "Player 1";
      // midlet must be assigned before loadPack, which reads the resource through
      // midlet.getClass().
      this.display = Display.getDisplay(midlet = gameMidlet);
      this.setActive(true);
      loadPack("/pak_0.bin");
      this.initSplash();
      this.display.setCurrent(this);
      // Started last so the first tick finds the splash set up; running is still false, so this
      // thread becomes the frame loop.
      new Thread(this).start();
   }

   /**
    * y is nudged down one pixel, then the text is drawn black one pixel right and down, and again
    * in white on top, as a drop shadow.
    */
   public static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
      ++y;
      g.setFont(font);
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(16777215);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Switches to a menu with the first entry selected and drops queued keys so the press that
    * chose it does nothing on the new screen; the logo is reloaded lazily because the splash sets
    * it to null.
    */
   private void setMenu(String[] menu) {
      System.gc();
      if (menu != this.endMenu && this.logo == null) {
         this.logo = new ImageTile("logo.png");
      }

      this.currentMenu = menu;
      this.menuIndex = 0;
      // The band is only restarted when arriving from another state, so moving between menus
      // inside state 7 keeps it where it is.
      if (gameState != 7) {
         this.logoX = -20;
      }

      this.animFrame = 0;
      clearKeys();
      // The pause menu keeps state 11 from pauseGame so the level stays painted behind it; every
      // other menu runs as state 7.
      if (this.currentMenu != this.endMenu) {
         gameState = 7;
      }

   }

   /**
    * Draws the selected entry in a pipe frame with bobbing up and down arrows; scrollY pushes the
    * frame down while the menu slides in during the intro. The pause menu skips background and
    * logo because the level is painted under it.
    */
   private void drawMenu(Graphics g, int scrollY) {
      int menuX = 28;
      int menuY = 101 + scrollY;
      int menuHeight = 45;
      if (this.currentMenu != this.endMenu) {
         this.drawBackground(g);
         // Three clipped draws of the logo: left and right of a 12-pixel column at logoX it sits
         // at y 12, inside the column at y 10, giving a raised band that sweeps across as
         // updateMenu advances logoX.
         g.setClip(0, 0, this.logoX, 208);
         this.logo.draw(g, 176 - this.logo.width >> 1, 12);
         g.setClip(this.logoX, 0, 12, 208);
         this.logo.draw(g, 176 - this.logo.width >> 1, 10);
         g.setClip(this.logoX + 12, 0, 176, 208);
         this.logo.draw(g, 176 - this.logo.width >> 1, 12);
      }

      g.setClip(0, 0, 176, 208);
      this.drawFrame(g, menuX, menuY, 120, menuHeight);
      drawShadowText(g, this.currentMenu[this.menuIndex], 88, menuY + 16, Graphics.TOP | Graphics.HCENTER);
      if (this.currentMenu == this.mainMenu || this.currentMenu == this.endMenu) {
         // Hint under the frame: the left key's name beside the music icon, which cycles frames 0
         // to 2 when music is on and shows frame 3 when it is off.
         int soundX = menuX + 60;
         GameScreen.drawText(g, this.getKeyName(keyLeftCode), soundX - 8 - 1, menuY + menuHeight + 10 + 5);
         this.buttonIcons[musicEnabled ? this.animFrame : 3].drawClipped(g, soundX + 1, menuY + menuHeight + 10);
      }

      // Alternates 0 and 1 every four ticks so the arrows bob by one pixel.
      int arrowBob = frameCounter >> 2 & 1;
      this.arrowIcons[0].drawClipped(g, 83, menuY - 8 + arrowBob);
      this.arrowIcons[1].drawClipped(g, 83, menuY + menuHeight - 1 - arrowBob);
      this.drawArrows(g, true, this.currentMenu != this.mainMenu);
   }

   /**
    * Handles one queued key per tick in priority order; consumeKey empties the queue on a match,
    * and a miss leaves it for the next test in the chain.
    */
   private void updateMenu() {
      if ((frameCounter & 1) != 0) {
         if (this.animFrame < 2) {
            ++this.animFrame;
         } else {
            this.animFrame = 0;
         }
      }

      if (this.currentMenu != this.endMenu) {
         this.updateBackground();
      }

      // The band runs from -12 to 216, past both screen edges, so it fully leaves the logo before
      // restarting.
      if (++this.logoX > 216) {
         this.logoX = -12;
      }

      // Up and down wrap around, e.g. up on entry 0 of the six-entry main menu selects entry 5.
      if (consumeKey(2)) {
         if (--this.menuIndex < 0) {
            this.menuIndex = this.currentMenu.length - 1;
         }
      } else if (consumeKey(4)) {
         if (++this.menuIndex == this.currentMenu.length) {
            this.menuIndex = 0;
         }
      } else if (consumeKey(1024)) {
         String selected = this.currentMenu[this.menuIndex];
         if (this.currentMenu == this.mainMenu) {
            if (selected == GameMidlet.strings[0]) {
               this.openCharSelect();
            } else if (selected == GameMidlet.strings[1]) {
               // Level 0 is handed to state 5, the same path the intro takes after its timeout.
               this.animFrame = 0;
               gameState = 5;
            } else if (selected == GameMidlet.strings[3]) {
               // Without upload support the score entry shows the local table directly, and state
               // 10 then returns to the main menu.
               if (this.uploadEnabled) {
                  this.setMenu(this.scoreMenu);
               } else {
                  this.showMessage(GameMidlet.strings[7], this.buildScoreText());
                  gameState = 10;
               }
            } else if (selected == GameMidlet.strings[4]) {
               this.showMessage(GameMidlet.strings[4], GameMidlet.strings[28]);
               gameState = 6;
            } else if (selected == GameMidlet.strings[2]) {
               this.showMessage(GameMidlet.strings[2], this.buildHelpText());
               gameState = 8;
            } else if (selected == GameMidlet.strings[5]) {
               this.exitApp();
            }
         } else if (this.currentMenu == this.scoreMenu) {
            if (selected == GameMidlet.strings[7]) {
               this.showMessage(GameMidlet.strings[7], this.buildScoreText());
               gameState = 10;
            } else if (selected == GameMidlet.strings[8]) {
               // A table fetched earlier is reused; otherwise operation 2 requests it with empty
               // name and score while state 14 shows the wait screen.
               if (this.scoreUploaded) {
                  this.showMessage(GameMidlet.strings[8], this.scoreBoardText);
                  gameState = 10;
               } else {
                  gameState = 14;
                  this.prepareUpload(2, this.gameCode, this.portalCode, "", "");
               }
            } else if (selected == GameMidlet.strings[9]) {
               // Submitting needs a name typed in the name form since the last submission;
               // commandAction clears usingDefaultName and prepareUpload sets it again for
               // operation 1.
               if (!usingDefaultName) {
                  gameState = 14;
                  this.prepareUpload(1, this.gameCode, this.portalCode, this.playerName, String.valueOf(this.bestScore));
               } else {
                  this.showMessage(GameMidlet.strings[8], GameMidlet.strings[14]);
                  gameState = 10;
               }
            }
         } else if (this.currentMenu == this.endMenu) {
            if (selected == GameMidlet.strings[2]) {
               this.showMessage(GameMidlet.strings[2], this.buildHelpText());
               // Help from the pause menu uses state 12, which draws over the level and goes back
               // to the pause menu on fire.
               gameState = 12;
            } else if (selected == GameMidlet.strings[6]) {
               gameState = 9;
            }
         }
      } else if (consumeKey(2048)) {
         if (this.currentMenu == this.scoreMenu) {
            this.setMenu(this.mainMenu);
         } else if (this.currentMenu == this.endMenu) {
            gameState = 3;
         }
      } else if (consumeKey(8) && this.currentMenu != this.scoreMenu) {
         musicEnabled = !musicEnabled;
         if (!musicEnabled) {
            stopSound();
         }
      } else if (consumeKey(16) && this.currentMenu != this.scoreMenu) {
         soundEnabled = !soundEnabled;
      }

   }

   /**
    * Only pauses from play or from help shown over the level, so a call on any other screen
    * changes nothing.
    */
   public void pauseGame() {
      if (gameState == 3 || gameState == 12) {
         gameState = 11;
         this.setMenu(this.endMenu);
      }

   }

   /**
    * Corner hint icons at the bottom of the screen, icon 0 at the left edge and icon 1 at the
    * right.
    */
   public void drawArrows(Graphics g, boolean left, boolean right) {
      if (left) {
         this.tooltipIcons[0].drawClipped(g, 0, 197);
      }

      if (right) {
         this.tooltipIcons[1].drawClipped(g, 164, 197);
      }

   }

   /**
    * Fills format string 29 with the current names of the left, right, up, down and fire keys in
    * that order, then appends strings 26 and 27, each ending with a full stop.
    */
   private String buildHelpText() {
      return (new StringBuffer()).append(GameMidlet.getFormatted(29, new String[]{
         this.getKeyName(keyLeftCode), 
         this.getKeyName(keyRightCode), 
         this.getKeyName(keyUpCode), 
         this.getKeyName(keyDownCode), 
         this.getKeyName(keyFireCode)
      })).append("\n\n").append(GameMidlet.strings[26]).append(".\n\n").append(GameMidlet.strings[27]).append(".").toString();
   }

   /**
    * Restarts the drifting background from offset zero with a new speed factor of 3 or 4; the
    * image is loaded once and kept.
    */
   private void resetBackground() {
      if (this.background == null) {
         this.background = new ImageTile("bg.png");
      }

      this.bgOffsetX = 0;
      this.bgOffsetY = 0;
      this.wobbleAngle = 0;
      this.wobbleStep = 2;
      this.wobbleScale = randomNonNegative(2) + 3;
   }

   /**
    * Offsets are 8.8 fixed point, and Java's % keeps the sign, so x and y may be negative; the 3
    * by 3 grid of copies around (x, y) keeps the tiling continuous either way. Example: bgOffsetX
    * -2560 gives x -10.
    */
   private void drawBackground(Graphics g) {
      int x = (this.bgOffsetX >> 8) % this.background.width;
      int y = (this.bgOffsetY >> 8) % this.background.height;
      this.background.drawIfVisible(g, x - this.background.width, y - this.background.height);
      this.background.drawIfVisible(g, x - this.background.width, y);
      this.background.drawIfVisible(g, x - this.background.width, y + this.background.height);
      this.background.drawIfVisible(g, x, y - this.background.height);
      this.background.drawIfVisible(g, x, y);
      this.background.drawIfVisible(g, x, y + this.background.height);
      this.background.drawIfVisible(g, x + this.background.width, y - this.background.height);
      this.background.drawIfVisible(g, x + this.background.width, y);
      this.background.drawIfVisible(g, x + this.background.width, y + this.background.height);
   }

   /**
    * Sweeps wobbleAngle from 0 to 360 and back by 2 degrees per tick; at each end it reverses and
    * picks a new speed factor, so the drift direction turns smoothly around the circle.
    */
   private void updateBackground() {
      this.wobbleAngle += this.wobbleStep;
      if (this.wobbleAngle < 0 || this.wobbleAngle > 360) {
         this.wobbleScale = randomNonNegative(2) + 3;
         this.wobbleAngle = 0;
         this.wobbleStep = -this.wobbleStep;
         if (this.wobbleStep > 0) {
            this.wobbleAngle = 0;
         } else {
            this.wobbleAngle = 360;
         }
      }

      // Moves along (sin, -cos) of the angle: at 90 degrees with factor 3, x grows by 127 * 2 * 3
      // = 762, about 3 pixels per tick.
      this.bgOffsetX += (sin(this.wobbleAngle) << 1) * this.wobbleScale;
      this.bgOffsetY += -((cos(this.wobbleAngle) << 1) * this.wobbleScale);
   }

   /**
    * Images are loaded on first use and kept; startLevel keeps its last value between visits and
    * is 1 the first time.
    */
   private void openCharSelect() {
      this.charSelectStep = 0;
      if (this.characterSprites == null) {
         this.characterSprites = (new ImageTile("characters.png")).split(76, 130);
      }

      if (this.arrowSprites == null) {
         this.arrowSprites = (new ImageTile("bigarrow.png")).split(16, 16);
      }

      this.title = GameMidlet.strings[18];
      if (this.startLevel == 0) {
         this.startLevel = 1;
      }

      gameState = 4;
   }

   /**
    * Shows the character's name in the top bar, its picture with flashing side arrows, and a bar
    * with the start level; the up and down arrows appear only while the level can still move that
    * way.
    */
   private void drawCharSelect(Graphics g) {
      String title;
      if (this.selectedCharacter == 0) {
         title = GameMidlet.strings[15];
      } else if (this.selectedCharacter == 1) {
         title = GameMidlet.strings[16];
      } else {
         title = GameMidlet.strings[17];
      }

      int panelX = 50;
      int panelY = 24;
      this.drawBackground(g);
      this.drawTitleBar(g, title, 0, 0, 176);
      this.characterSprites[this.selectedCharacter].drawClipped(g, panelX, panelY);
      // Big arrow frames 2 and 3 alternate on the left and 0 and 1 on the right every two ticks; y
      // is (24 + 114) >> 1 = 69 because + binds tighter than >>.
      this.arrowSprites[2 + (frameCounter >> 1 & 1)].drawClipped(g, panelX - 16 - 5, panelY + 114 >> 1);
      this.arrowSprites[(frameCounter >> 1 & 1) ^ 1].drawClipped(g, panelX + 76 + 5, panelY + 114 >> 1);
      g.setClip(0, 0, 176, 208);
      title = (new StringBuffer()).append(this.title).append(this.startLevel).toString();
      int titleY = panelY + 130 + 10;
      int titleW = 100;
      this.drawTitleBar(g, title, 176 - titleW >> 1, titleY, titleW);
      int arrowBob = frameCounter >> 2 & 1;
      if (this.startLevel > 1) {
         this.arrowIcons[0].drawClipped(g, 83, titleY - 8 + arrowBob - 1);
      }

      if (this.startLevel < this.maxLevel) {
         this.arrowIcons[1].drawClipped(g, 83, titleY + 19 - arrowBob + 3);
      }

      this.drawArrows(g, true, true);
   }

   /**
    * Left and right cycle the three characters with wrap-around, up and down change the start
    * level, fire starts the game and back returns to the main menu.
    */
   private void updateCharSelect() {
      // charSelectStep tracks the key order left, right, up, left, right; any other key resets it,
      // and down at step 5 takes the branch below.
      if (consumeKey(8)) {
         if (this.charSelectStep == 0) {
            ++this.charSelectStep;
         } else if (this.charSelectStep == 3) {
            ++this.charSelectStep;
         } else {
            this.charSelectStep = 0;
         }

         --this.selectedCharacter;
         if (this.selectedCharacter < 0) {
            this.selectedCharacter = 2;
         }
      } else if (consumeKey(16)) {
         if (this.charSelectStep == 1) {
            ++this.charSelectStep;
         } else if (this.charSelectStep == 4) {
            ++this.charSelectStep;
         } else {
            this.charSelectStep = 0;
         }

         ++this.selectedCharacter;
         if (this.selectedCharacter > 2) {
            this.selectedCharacter = 0;
         }
      } else if (consumeKey(2)) {
         if (this.charSelectStep == 2) {
            ++this.charSelectStep;
         } else {
            this.charSelectStep = 0;
         }

         if (this.startLevel > 1) {
            --this.startLevel;
         }
      } else if (consumeKey(4)) {
         // Completing the key sequence unlocks all levels
         if (this.charSelectStep == 5) {
            this.maxLevel = 26;
         } else {
            this.charSelectStep = 0;
         }

         if (this.startLevel < this.maxLevel) {
            ++this.startLevel;
         }
      } else if (consumeKey(1024)) {
         // animFrame carries the chosen level to state 5, where tick passes it to startGame.
         this.animFrame = (short)this.startLevel;
         gameState = 5;
         return;
      }

      if (consumeKey(2048)) {
         this.setMenu(this.mainMenu);
      }

      this.updateBackground();
   }

   /**
    * Shows the first logo and sets a 30-tick countdown for updateSplash.
    */
   private void initSplash() {
      this.logo = new ImageTile("cn.png");
      this.animFrame = 30;
   }

   /**
    * Counts animFrame down while a logo shows, loading data on the way, then reveals the splash
    * panel; fire or the end of the reveal sets -1, and the next tick moves on to the intro.
    */
   private void updateSplash() {
      if (this.animFrame == -1) {
         this.logo = null;
         this.startIntro();
         this.loadImages();
      } else if (this.animFrame > 0) {
         // At 19 ticks left, sounds, upload settings and a default table are prepared so
         // loadScores can overwrite them from the record store, and the second logo replaces the
         // first.
         if (this.animFrame == 19) {
            this.loadSounds();
            this.readUploadProps();
            this.highScores = new int[10];
            this.highNames = new String[10];

            // The update part runs after each body with the same i, so slot i gets (10 - i) * 100:
            // slot 0 holds 1000 and slot 9 holds 100; names cycle through strings 15 to 17 by i %
            // 3.
            for(int i = 10; i-- != 0; this.highScores[i] = (10 - i) * 100) {
               int nameIdx = i % 3;
               if (nameIdx == 0) {
                  this.highNames[i] = GameMidlet.strings[15];
               } else if (nameIdx == 1) {
                  this.highNames[i] = GameMidlet.strings[16];
               } else {
                  this.highNames[i] = GameMidlet.strings[17];
               }
            }

            this.loadScores("EdEddEddy");
            this.logo = new ImageTile("ms.png");
         }

         // When the countdown reaches 0 the panel reveal starts at 32 pixels per tick.
         if (--this.animFrame == 0) {
            if (this.splash == null) {
               this.splash = new ImageTile("splash.png");
            }

            this.startScroll(32);
         }
      } else if (consumeKey(1024) || this.scrollPanel(this.splash)) {
         this.animFrame = -1;
      }

   }

   /**
    * White screen with the logo centred; once the countdown has ended the splash panel is revealed
    * over it.
    */
   private void drawSplash(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(16777215);
      g.fillRect(0, 0, 176, 208);
      this.logo.drawClipped(g, 176 - this.logo.width >> 1, 208 - this.logo.height >> 1);
      if (this.animFrame <= 0) {
         this.drawSplashPanel(g, this.splash);
      }

   }

   /**
    * Resets the strip reveal shared by scrollPanel and drawSplashPanel: no strips done, the
    * current strip at rest, speed in pixels per tick.
    */
   private void startScroll(int speed) {
      this.logoX = 0;
      this.splashOffset = 0;
      this.scrollSpeed = speed;
      clearKeys();
   }

   /**
    * Left of logoX the panel is drawn in place; the 44-pixel strip at logoX is shifted by the
    * current slide, coming up from below when splashOffset is positive and down from above when it
    * is negative.
    */
   private void drawSplashPanel(Graphics g, ImageTile panel) {
      g.setClip(0, 0, this.logoX, 208);
      panel.draw(g, 176 - panel.width >> 1, 208 - panel.height >> 1);
      g.setClip(this.logoX, 0, 44, 208);
      panel.draw(g, 176 - panel.width >> 1, this.splashOffset >= 0 ? panel.height - this.splashOffset : -panel.height - this.splashOffset);
   }

   /**
    * Advances the current strip and returns true once every 44-pixel strip has slid in; each
    * finished strip flips the direction. Example: a 176 by 208 panel at 32 per tick takes 7 ticks
    * per strip and 4 strips.
    */
   private boolean scrollPanel(ImageTile panel) {
      this.splashOffset += this.scrollSpeed;
      if (this.splashOffset > panel.height || this.splashOffset < -panel.height) {
         this.splashOffset = 0;
         this.logoX += 44;
         this.scrollSpeed = -this.scrollSpeed;
         if (this.logoX >= panel.width) {
            // Left as the menu's starting slide distance for intro phase 3.
            this.splashOffset = 104;
            return true;
         }
      }

      return false;
   }

   /**
    * Swaps in the game logo, places its left half just above the screen and its right half 20
    * pixels higher, both in 8.8 fixed point, and starts the intro with sound 0 and an empty key
    * queue.
    */
   private void startIntro() {
      loadPack("/pak_0.bin");
      if (this.splash == null) {
         this.splash = new ImageTile("splash.png");
      }

      if (this.logo == null) {
         this.logo = new ImageTile("logo.png");
      }

      this.animFrame = 0;
      this.splashOffset = -(this.logo.height << 8);
      this.scrollSpeed = 0;
      this.logoX = -(this.logo.height + 20) << 8;
      this.logoVelocity = 0;
      frameCounter = 0;
      this.keyState = 0;
      clearKeys();
      gameState = 2;
      playSound(0);
   }

   /**
    * Phase 0 shows the splash with blinking text and the two logo halves falling separately, phase
    * 1 a still frame, phase 2 the background revealed in strips under the logo, phase 3 the menu
    * sliding up.
    */
   private void drawIntro(Graphics g) {
      if (this.animFrame == 0) {
         this.splash.drawClipped(g, 176 - this.splash.width >> 1, 208 - this.splash.height >> 1);
         if ((frameCounter & 4) != 0) {
            drawShadowText(g, GameMidlet.strings[22], 88, 156, Graphics.TOP | Graphics.HCENTER);
         }

         g.setClip(0, 0, 88, 208);
         this.logo.draw(g, 176 - this.logo.width >> 1, this.splashOffset >> 8);
         g.setClip(88, 0, 88, 208);
         this.logo.draw(g, 176 - this.logo.width >> 1, this.logoX >> 8);
      } else if (this.animFrame == 1) {
         this.splash.drawClipped(g, 176 - this.splash.width >> 1, 208 - this.splash.height >> 1);
         this.logo.drawClipped(g, 176 - this.logo.width >> 1, 12);
      } else if (this.animFrame == 2) {
         this.drawSplashPanel(g, this.background);
         g.setClip(0, 12, 176, 208);
         this.logo.draw(g, 176 - this.logo.width >> 1, 12);
      } else if (this.animFrame == 3) {
         this.drawMenu(g, this.splashOffset);
      }

   }

   private void updateIntro() {
      if (this.animFrame == 0) {
         // Both halves fall with acceleration 260/256 pixel per tick per tick; on passing y 12
         // (3072 in 8.8) each is put back at 12 and bounces up at half speed, so the bounces die
         // away.
         this.scrollSpeed += 260;
         this.logoVelocity += 260;
         this.splashOffset += this.scrollSpeed;
         this.logoX += this.logoVelocity;
         if (this.splashOffset >> 8 > 12) {
            this.splashOffset = 3072;
            this.scrollSpeed >>= 1;
            this.scrollSpeed = -this.scrollSpeed;
         }

         if (this.logoX >> 8 > 12) {
            this.logoX = 3072;
            this.logoVelocity >>= 1;
            this.logoVelocity = -this.logoVelocity;
         }

         // With no input for more than 150 ticks, at least 9 seconds at the 60 ms minimum frame
         // time, level 0 starts through state 5.
         if (frameCounter > 150) {
            this.animFrame = 0;
            gameState = 5;
            return;
         }

         // Either a queued or a held key skips the rest of the drop and stops sound 0.
         if (hasPendingKeys() || this.keyState != 0) {
            stopSound();
            this.animFrame = 1;
         }
      } else if (this.animFrame == 1) {
         this.resetBackground();
         this.startScroll(32);
         this.animFrame = 2;
      } else if (this.animFrame == 2) {
         if (this.scrollPanel(this.background)) {
            this.animFrame = 3;
            this.currentMenu = this.mainMenu;
            this.menuIndex = 0;
         }
      } else if (this.animFrame == 3) {
         this.updateBackground();
         // The menu starts 104 pixels low and rises 5 per tick, falling below 5 after 20 ticks,
         // when setMenu hands over to state 7.
         this.splashOffset -= 5;
         if (this.splashOffset < 5) {
            this.setMenu(this.mainMenu);
         }
      }

   }

   /**
    * Loads the shared icon sheets once; the split sizes are the frame sizes of each sheet.
    */
   private void loadImages() {
      GameScreen.loadFont();
      if (this.buttonIcons == null) {
         this.buttonIcons = (new ImageTile("icons.png")).split(18, 18);
      }

      if (this.pipeTiles == null) {
         this.pipeTiles = (new ImageTile("pipes1.png")).split(23, 23);
      }

      if (this.pipeJoint == null) {
         this.pipeJoint = new ImageTile("pipes2.png");
      }

      if (this.arrowIcons == null) {
         this.arrowIcons = (new ImageTile("smallarrow.png")).split(9, 8);
      }

      if (this.tooltipIcons == null) {
         this.tooltipIcons = (new ImageTile("tooltips.png")).split(12, 11);
      }

   }

   /**
    * Replaces the canvas with a form holding one text field of at most maxSize characters,
    * prefilled with text; OK is handled by commandAction.
    */
   private void showNameInput(String title, String text, int maxSize) {
      Form form = new Form(title);
      this.nameField = new TextField(null, text, maxSize, TextField.ANY);
      form.append(this.nameField);
      this.okCommand = new Command("OK", Command.OK, 1);
      form.addCommand(this.okCommand);
      form.setCommandListener(this);
      this.display.setCurrent(form);
   }

   /**
    * Records the score under the trimmed name, makes it the best score and name when it beats
    * bestScore, and returns to the canvas with the table in state 13. Clearing usingDefaultName
    * allows one upload of the best score.
    */
   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd == this.okCommand) {
         usingDefaultName = false;
         this.insertHighScore(GameScreen.score, this.nameField.getString().trim());
         if (GameScreen.score > this.bestScore) {
            this.bestScore = GameScreen.score;
            this.playerName = this.nameField.getString().trim();
         }

         this.display.setCurrent(this);
         this.okCommand = null;
         this.nameField = null;
         clearKeys();
         this.showMessage(GameMidlet.strings[7], this.buildScoreText());
         gameState = 13;
      }

   }

   /**
    * Closes the menu pack's stream and index, runs a collection, then loads the level pack. Level
    * 0 always uses character 0.
    */
   private void startGame(int level) {
      gameState = 3;
      closePack(true);
      System.gc();
      loadPack("/pak_1.bin");
      this.currentLevel = new GameScreen(this, level == 0 ? 0 : this.selectedCharacter, level);
   }

   /**
    * Qualifies only when strictly above the tenth entry; a tie with it does not.
    */
   private boolean isHighScore(int score) {
      return score > this.highScores[9];
   }

   /**
    * Shifts entries below the slot down one place, dropping the tenth, then writes the new entry.
    * Example: 450 on the default table lands in slot 6, old slots 6 to 8 move to 7 to 9, and 100
    * falls off.
    */
   private void insertHighScore(int score, String name) {
      int slot = this.findScoreSlot(score);

      for(int i = 9; i > slot; --i) {
         this.highScores[i] = this.highScores[i - 1];
         this.highNames[i] = this.highNames[i - 1];
      }

      this.highScores[slot] = score;
      this.highNames[slot] = name;
   }

   /**
    * Scans up from the bottom for the first i where the score is above entry i and not above entry
    * i - 1, so an equal score goes below the existing one; 0 means it beats the top entry.
    * Example: 450 against 1000, 900, ..., 100 gives 6.
    */
   private int findScoreSlot(int score) {
      for(int i = 9; i > 0; --i) {
         if (score > this.highScores[i] && score <= this.highScores[i - 1]) {
            return i;
         }
      }

      return 0;
   }

   /**
    * One line per slot in rank order, such as 1. name 1000.
    */
   private String buildScoreText() {
      String text = "";

      for(int i = 0; i < 10; ++i) {
         text = (new StringBuffer()).append(text).append(i + 1).append(". ").append(this.highNames[i]).append(" ").append(this.highScores[i]).append("\n").toString();
      }

      return text;
   }

   /**
    * Upload is on only when the property is exactly 1 after trimming; the URL and codes are read
    * only then and otherwise stay null.
    */
   private void readUploadProps() {
      String value = midlet.getAppProperty("ms-highscoreUpload");
      if (value != null) {
         this.uploadEnabled = value.trim().equals("1");
      }

      if (this.uploadEnabled) {
         value = midlet.getAppProperty("ProvisionX-Highscore-Url");
         if (value != null) {
            this.uploadUrl = new String(value.trim());
         }

         value = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
         if (value != null) {
            this.gameCode = new String(value.trim());
         }

         value = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
         if (value != null) {
            this.portalCode = new String(value.trim());
         }
      }

   }

   /**
    * Serialises the request: operation int, portal code, game code, then name and value string
    * pairs for player name, score and character index. A new thread sends it so the frame loop
    * keeps drawing the wait screen.
    */
   private void prepareUpload(int operation, String gameCode, String portalCode, String name, String score) {
      try {
         this.uploadBuffer = new ByteArrayOutputStream();
         this.uploadWriter = new DataOutputStream(this.uploadBuffer);
         this.uploadWriter.writeInt(operation);
         this.uploadWriter.writeUTF(portalCode);
         this.uploadWriter.writeUTF(gameCode);
         this.uploadHeaderLength = this.uploadBuffer.size();
         this.uploadWriter.writeUTF("playerName");
         this.uploadWriter.writeUTF(name);
         this.uploadWriter.writeUTF("score");
         this.uploadWriter.writeUTF(score);
         this.uploadWriter.writeUTF("ep-gameCharacter");
         this.uploadWriter.writeUTF(String.valueOf(this.selectedCharacter));
         // run() sends the data on this thread since the game loop is already running
         (new Thread(this)).start();
         // A submission, operation 1, sets usingDefaultName so the same score is not sent again
         // until a new name is entered; it is set as soon as the thread starts, whatever the
         // outcome.
         if (operation == 1) {
            usingDefaultName = true;
         }
      } catch (Exception ex) {
         this.showMessage(GameMidlet.strings[8], GameMidlet.strings[12]);
         gameState = 10;
      }

   }

   /**
    * Runs on the upload thread: masks the request, posts it and parses a binary reply into
    * scoreBoardText. Success and failure both end in state 10 with a message, set from this thread
    * for the loop to pick up.
    */
   private void performUpload() {
      HttpConnection conn = null;
      DataInputStream httpReader = null;

      try {
         byte[] payload = this.uploadBuffer.toByteArray();
         String keyStr = "UPLOAD_KEY_PLACEHOLDER";
         // Everything after the header is XOR-ed with the key
         if (keyStr != null && keyStr.length() > 0) {
            byte[] keyBytes = keyStr.getBytes();

            // Key bytes are picked by the absolute payload index i, not the distance from the
            // header end, so the header length decides which key byte each field meets.
            for(int i = this.uploadHeaderLength; i < payload.length; ++i) {
               payload[i] = (byte)(payload[i] ^ keyBytes[i % keyBytes.length]);
            }
         }

         this.uploadBuffer.close();
         this.uploadWriter.close();
         conn = (HttpConnection)Connector.open(this.uploadUrl);
         conn.setRequestMethod("POST");
         conn.setRequestProperty("Content-Length", Integer.toString(payload.length));
         conn.setRequestProperty("Connection", "close");
         OutputStream httpOut = conn.openOutputStream();
         httpOut.write(payload);
         httpOut.flush();
         httpOut.close();
         httpReader = conn.openDataInputStream();
         // Only an HTTP 200 reply is read; the body is buffered in full before parsing.
         if (conn.getResponseCode() == 200) {
            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
            int responseByte = 0;

            while((responseByte = httpReader.read()) != -1) {
               responseBuffer.write(responseByte);
            }

            byte[] responseBytes = responseBuffer.toByteArray();
            responseBuffer.close();
            httpReader.close();
            ByteArrayInputStream responseInput = new ByteArrayInputStream(responseBytes);
            if (responseInput != null) {
               DataInputStream scoreReader = new DataInputStream(responseInput);
               // Reply layout: a skipped long, an int status where 1 means success, an int rank, a
               // message string, an int count, then count pairs of name and score strings.
               scoreReader.readLong();
               int responseCode = scoreReader.readInt();
               if (responseCode == 1) {
                  int rank = scoreReader.readInt();
                  // The result message is not shown
                  scoreReader.readUTF();
                  int listSize = scoreReader.readInt();
                  // At most ten rows are read; any further rows are left unread.
                  if (listSize > 10) {
                     listSize = 10;
                  }

                  // A rank of -1 leaves out the rank line.
                  if (rank != -1) {
                     this.scoreBoardText = (new StringBuffer()).append(GameMidlet.strings[13]).append(rank).append("\n\n").toString();
                  } else {
                     this.scoreBoardText = "";
                  }

                  for(int i = 0; i < listSize; ++i) {
                     this.scoreBoardText = (new StringBuffer()).append(this.scoreBoardText).append(i + 1).append(". ").append(scoreReader.readUTF()).append(" ").append(scoreReader.readUTF()).append("\n").toString();
                  }

                  this.scoreUploaded = true;
                  this.showMessage(GameMidlet.strings[8], this.scoreBoardText);
                  gameState = 10;
               } else {
                  throw new IOException();
               }
            }
         } else {
            throw new IOException();
         }

         if (conn != null) {
            conn.close();
         }
      } catch (Exception ex) {
         try {
            if (httpReader != null) {
               httpReader.close();
            }

            if (conn != null) {
               conn.close();
            }
         } catch (Exception ignored) {
            ;
         }

         this.showMessage(GameMidlet.strings[8], GameMidlet.strings[12]);
         gameState = 10;
      }
   }

   /**
    * Makes the named pack current unless it already is: reads the resource into memory the first
    * time, then parses its index of names, offsets and sizes. Any name other than /pak_0.bin uses
    * the second cache slot. Errors are swallowed.
    */
   public static void loadPack(String pack) {
      if (!loadedPack.equals(pack)) {
         closePack(true);
         loadedPack = pack;

         try {
            // The comparison is by reference; the calls in this class pass string literals, which
            // Java interns, so identical text matches.
            if ((loadedPack == "/pak_0.bin" ? pack0Data : pack1Data) == null) {
               ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
               InputStream in = midlet.getClass().getResourceAsStream(pack);
               int read;

               while((read = in.read()) != -1) {
                  tempOut.write(read);
               }

               in.close();
               if (loadedPack == "/pak_0.bin") {
                  pack0Data = tempOut.toByteArray();
               } else {
                  pack1Data = tempOut.toByteArray();
               }

               tempOut.close();
            }

            // Index layout: short header length, short entry count, then per entry a UTF name, an
            // int offset and a short size.
            packStream = new DataInputStream(new ByteArrayInputStream(loadedPack == "/pak_0.bin" ? pack0Data : pack1Data));
            // Entry offsets are relative to the end of the header
            short headerLength = packStream.readShort();
            packNames = new String[packStream.readShort()];
            packOffsets = new int[packNames.length];
            packSizes = new short[packNames.length];

            for(int i = 0; i < packNames.length; ++i) {
               packNames[i] = packStream.readUTF();
               // Example: an entry stored at offset 0 in a pack with a 40-byte header is read from
               // byte 40.
               packOffsets[i] = packStream.readInt() + headerLength;
               // Sizes are signed shorts, so an entry holds at most 32767 bytes.
               packSizes[i] = packStream.readShort();
            }

            // Records the header length as where the stream now sits, the starting point for
            // readPackEntry's forward skips.
            packPosition = headerLength;
         } catch (Exception ignored) {
            ;
         }

      }
   }

   /**
    * Looks the entry up by name and reads its bytes from the current pack, returning null when the
    * name is absent or reading fails.
    */
   public static byte[] readPackEntry(String name) {
      try {
         for(int i = 0; i < packNames.length; ++i) {
            if (name.equals(packNames[i])) {
               // A later entry is reached by skipping forward; an earlier one, or any read after
               // the stream was closed, reopens the cached data and skips from the start.
               if (packStream != null && packPosition <= packOffsets[i]) {
                  if (packPosition <= packOffsets[i]) {
                     packStream.skip(packOffsets[i] - packPosition);
                  }
               } else {
                  closePack(false);
                  packStream = new DataInputStream(new ByteArrayInputStream(loadedPack == "/pak_0.bin" ? pack0Data : pack1Data));
                  packStream.skipBytes(packOffsets[i]);
               }

               byte[] data = new byte[packSizes[i]];
               packStream.readFully(data);
               // The stream now sits right after this entry, so reading entries in stored order
               // never rewinds.
               packPosition = packOffsets[i] + packSizes[i];
               return data;
            }
         }

         return null;
      } catch (Exception ignored) {
         return null;
      }
   }

   /**
    * Closes the open stream; with clearCache the name and index go too, so the next loadPack
    * rebuilds them even for the same pack, while the cached bytes stay. Nothing happens when no
    * stream is open.
    */
   public static void closePack(boolean clearCache) {
      if (packStream != null) {
         if (clearCache) {
            loadedPack = "";
            packNames = null;
            packOffsets = null;
            packSizes = null;
         }

         try {
            packStream.close();
            packStream = null;
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Opens or creates the store and, when it has a record, reads settings, best score, player name
    * and table from record 1. Returns false and keeps the defaults when the store is empty or a
    * read fails, though fields read before a failure keep their new values.
    */
   public boolean loadScores(String id) {
      boolean success = false;

      try {
         RecordStore store = RecordStore.openRecordStore(id, true);
         if (store.getNumRecords() > 0) {
            byte[] data = store.getRecord(1);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            musicEnabled = in.readBoolean();
            soundEnabled = in.readBoolean();
            this.maxLevel = in.readInt();
            usingDefaultName = in.readBoolean();
            this.bestScore = in.readInt();
            this.playerName = in.readUTF();

            // Body then update per slot, 9 down to 0: the name is read first and then the score,
            // matching the order saveScores writes.
            for(int i = 10; i-- != 0; this.highScores[i] = in.readInt()) {
               this.highNames[i] = in.readUTF();
            }

            in.close();
            byteIn.close();
            success = true;
         }

         store.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }

      return success;
   }

   /**
    * Writes the layout loadScores reads into record 1, adding it when the store is empty; on any
    * failure it tries to close the store and returns false.
    */
   public boolean saveScores(String id) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(id, true);
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         out.writeBoolean(musicEnabled);
         out.writeBoolean(soundEnabled);
         out.writeInt(this.maxLevel);
         out.writeBoolean(usingDefaultName);
         out.writeInt(this.bestScore);
         out.writeUTF(this.playerName);

         for(int i = 10; i-- != 0; out.writeInt(this.highScores[i])) {
            out.writeUTF(this.highNames[i]);
         }

         byte[] data = byteOut.toByteArray();
         out.close();
         byteOut.close();
         // The first record added to a record store gets id 1, which is why later saves overwrite
         // record 1.
         if (store.getNumRecords() <= 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception ignored) {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception notOpen) {
            ;
         }

         return false;
      }
   }

   /**
    * Wraps to 142 pixels, the width inside the text frame, and shows the result as the current
    * text page.
    */
   public void showMessage(String title, String text) {
      this.setTextPage(title, wrapText(text, 142, font));
   }

   /**
    * Sets up the page and resets the drifting background, except over a running or paused level,
    * which stays as the backdrop.
    */
   private void setTextPage(String title, String[] lines) {
      if (gameState != 11 && gameState != 3) {
         this.resetBackground();
      }

      this.title = title;
      this.lines = lines;
      this.scrollOffset = 0;
      // Scroll range in pixels at 12 per line: lines * 12 - 145, clamped at 0. Example: 10 lines
      // give 0 and need no scrolling, 20 lines give 95.
      this.maxScroll = this.lines.length * 12 - 174 + 26 + 3;
      if (this.maxScroll < 0) {
         this.maxScroll = 0;
      }

      // Clearing held keys stops the key that opened the page from scrolling it at once.
      this.keyState = 0;
   }

   /**
    * Draws the title bar and a pipe frame sized to the text, at most 174 pixels tall, then the
    * visible lines clipped to the inner area, with arrows when more text lies above or below. In
    * state 3 the frame is centred in a shorter band without title, arrows or corner hint.
    */
   public void paintTextPage(Graphics g) {
      g.setClip(0, 0, 176, 208);
      if (gameState != 3) {
         this.drawTitleBar(g, this.title, 0, 0, 176);
      }

      g.setFont(font);
      // Example: 5 lines give 5 * 12 + 28 = 88 pixels; from 13 lines on the height stays at 174.
      int frameHeight = this.lines.length * 12 < 148 ? this.lines.length * 12 + 26 + 2 : 174;
      int frameX = 4;
      int frameY;
      if (gameState == 3) {
         frameY = (109 - frameHeight >> 1) + 19;
      } else {
         // Centred below the 19-pixel title bar: with height 88, (189 - 88) >> 1 = 50, so the
         // frame starts at y 69.
         frameY = (189 - frameHeight >> 1) + 19;
      }

      this.drawFrame(g, frameX, frameY, 168, frameHeight);
      int arrowBob = frameCounter >> 2 & 1;
      if (gameState != 3) {
         if (this.scrollOffset > 0) {
            this.arrowIcons[0].drawClipped(g, 83, frameY - 8 + 1 + arrowBob);
         }

         if (this.scrollOffset < this.maxScroll) {
            this.arrowIcons[1].drawClipped(g, 83, frameY + frameHeight - 2 - arrowBob);
         }
      }

      g.setColor(16777215);
      frameX += 13;
      frameY += 13;
      int clipY = frameY;
      int clipHeight = frameHeight - 26;
      g.setClip(frameX, clipY, 142, clipHeight);
      int lineY = frameY - this.scrollOffset;

      for(int i = 0; i < this.lines.length; ++i) {
         // Only lines overlapping the clip area are drawn, from one line above it down to its
         // bottom edge.
         if (lineY >= clipY - 12 && lineY <= clipY + clipHeight) {
            g.drawString(this.lines[i], 88, lineY, Graphics.TOP | Graphics.HCENTER);
         }

         lineY += 12;
      }

      if (gameState != 3) {
         this.drawArrows(g, true, false);
      }

   }

   /**
    * Reads held keys rather than the queue, so holding up or down scrolls 12 pixels every tick,
    * within 0 to maxScroll.
    */
   private void scrollText() {
      if ((this.keyState & 2) != 0) {
         this.scrollOffset -= 12;
         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
         }
      } else if ((this.keyState & 4) != 0) {
         this.scrollOffset += 12;
         if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
         }
      }

   }

   /**
    * Pipe-style frame: a filled body, three corner tiles from pipeTiles and the joint image at the
    * bottom right, then each straight pipe as a 7-pixel light bar edged by two 2-pixel dark lines;
    * 23 is the corner tile size.
    */
   private void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(7108095);
      g.fillRect(x, y + 5, width - 3, height - 11);
      this.pipeTiles[0].drawClipped(g, x, y + 1);
      this.pipeTiles[1].drawClipped(g, x + width - 23, y - 1);
      this.pipeTiles[2].drawClipped(g, x - 2, y + height - 23);
      this.pipeJoint.drawClipped(g, x + width - this.pipeJoint.width + 1, y + height - 23);
      g.setClip(0, 0, 176, 208);
      g.setColor(13755391);
      g.fillRect(x + 23, y + 1, width - 46, 7);
      g.fillRect(x + 23 - 2, y + height - 7 - 2 - 1, width - 23 - this.pipeJoint.width + 3, 7);
      g.fillRect(x + 1, y + 23 + 1, 7, height - 46 - 1);
      g.fillRect(x + width - 9, y + 23 - 1, 7, height - 46 + 2);
      g.setColor(0);
      g.fillRect(x + 23, y + 1, width - 46, 2);
      g.fillRect(x + 23, y + 8, width - 46, 2);
      g.fillRect(x, y + 24, 2, height - 46 - 1);
      g.fillRect(x + 8, y + 24, 2, height - 46 - 1);
      g.fillRect(x + width - 3, y + 23 - 1, 2, height - 46 + 2);
      g.fillRect(x + width - 10, y + 23 - 1, 2, height - 46 + 2);
      g.fillRect(x + 23 - 2, y + height - 4, width - 23 - this.pipeJoint.width + 3, 2);
      g.fillRect(x + 23 - 2, y + height - 11, width - 23 - this.pipeJoint.width + 3, 2);
   }

   /**
    * Rounded bar with a dark shadow 2 pixels down and right and a light outline just inside.
    */
   private void drawTitleBar(Graphics g, String title, int x, int y, int width) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRoundRect(x + 2, y + 2, width - 2, 19, 8, 8);
      g.setColor(7108095);
      g.fillRoundRect(x, y, width - 2, 19, 8, 8);
      g.setColor(13755391);
      g.drawRoundRect(x + 1, y + 1, width - 4, 17, 8, 8);
      // The title is centred on x 88, the screen centre, not on the bar; the bars drawn here are
      // themselves centred, so the two agree.
      drawShadowText(g, title, 88, y + 3, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Greedy word wrap: each line grows one break at a time, measuring the trimmed text, until the
    * next piece would be too wide or a newline is met. Example with room for aa only: aa fits at
    * break 3, aa bb does not, so the line ends at 3 and bb starts the next. Empty text gives an
    * empty array.
    */
   private static String[] wrapText(String text, int width, Font font) {
      Vector linesVec = new Vector();
      int lineStart = 0;
      int textLength = text.length();
      String longestLine = null;

      while(lineStart < textLength) {
         int lineEnd = lineStart;
         int textNl = text.indexOf(10, lineEnd);

         do {
            int lineEndStart = lineEnd;
            String longestPrev = longestLine;
            lineEnd = nextWordBreak(text, lineEnd);
            // A newline before the next break ends the candidate there; textNl is searched once
            // per line.
            if (textNl > -1 && textNl < lineEnd) {
               lineEnd = textNl;
            }

            longestLine = text.substring(lineStart, lineEnd).trim();
            if (font.stringWidth(longestLine) > width) {
               // When even the first piece overflows, the word is cut at the widest prefix that
               // fits; if not one character fits, the whole word stays on the line.
               if (lineEndStart == lineStart) {
                  // A single word is too wide: cut it at the widest fitting prefix
                  for(int i = longestLine.length() - 1; i > 0; --i) {
                     String temp = longestLine.substring(0, i);
                     if (font.stringWidth(temp) <= width) {
                        lineEnd = lineEndStart + i;
                        longestLine = temp;
                        break;
                     }
                  }
               } else {
                  // Otherwise the line falls back to the last break that fitted.
                  lineEnd = lineEndStart;
                  longestLine = longestPrev;
               }
               break;
            }

            // The newline is consumed so the next line starts after it.
            if (lineEnd == textNl) {
               ++lineEnd;
               break;
            }
         } while(lineEnd < textLength);

         linesVec.addElement(longestLine);
         lineStart = lineEnd;
      }

      String[] lines = new String[linesVec.size()];
      linesVec.copyInto(lines);
      return lines;
   }

   /**
    * Returns the index just past the next space, or the text end, but stops before the first wide
    * character after start; a wide character at start is a word of its own.
    */
   private static int nextWordBreak(String text, int start) {
      if (isWideChar(text.charAt(start))) {
         return start + 1;
      } else {
         int spacePos = 0;

         // indexOf returns 0 only when start is 0 and the text begins with a space, so this steps
         // over that one leading space.
         while((spacePos = text.indexOf(32, start)) == 0) {
            ++start;
         }

         if (spacePos == -1) {
            spacePos = text.length();
         } else {
            ++spacePos;
         }

         for(int i = start + 1; i < spacePos; ++i) {
            if (isWideChar(text.charAt(i))) {
               return i;
            }
         }

         return spacePos;
      }
   }

   // CJK and full-width characters may break a line anywhere
   private static boolean isWideChar(int code) {
      return code >= 11904 && code < '\uac00' || code >= '\uf900' && code < '\ufb00' || code >= '\uff00' && code < '\uffe0';
   }

   /**
    * While playing only fire and the soft key are queued; every key still sets its held bit.
    */
   public void keyPressed(int key) {
      int mapped = this.mapKey(key);
      if (gameState != 3) {
         pushKey(mapped);
      } else if (mapped == 2048 || mapped == 1024) {
         pushKey(mapped);
      }

      this.keyState |= mapped;
   }

   /**
    * Clears only the released key's bit, so other held keys stay set.
    */
   public void keyReleased(int key) {
      this.keyState &= ~this.mapKey(key);
   }

   /**
    * Fire code or -6 map to 1024 and -7 to 2048, then the configured direction codes are tried,
    * then the platform game action, and 512 covers anything unmatched.
    */
   private int mapKey(int key) {
      if (key != keyFireCode && key != -6) {
         if (key == -7) {
            return 2048;
         } else if (key == keyUpCode) {
            return 2;
         } else if (key == keyDownCode) {
            return 4;
         } else if (key == keyLeftCode) {
            return 8;
         } else if (key == keyRightCode) {
            return 16;
         } else {
            switch (this.getGameAction(key)) {
               case Canvas.UP:
                  return 2;
               case Canvas.LEFT:
                  return 8;
               case Canvas.RIGHT:
                  return 16;
               case Canvas.DOWN:
                  return 4;
               case Canvas.FIRE:
                  return 1024;
               default:
                  return 512;
            }
         }
      } else {
         return 1024;
      }
   }

   /**
    * Wraps the write position at 3; when it catches up with the read position the oldest key is
    * dropped. Example: three pushes into an empty queue leave read at 1 and write at 0, so only
    * the last two keys remain.
    */
   public static void pushKey(int key) {
      keyQueue[keyWritePos++] = key;
      if (keyWritePos >= 3) {
         keyWritePos = 0;
      }

      if (keyWritePos == keyReadPos && ++keyReadPos >= 3) {
         keyReadPos = 0;
      }

   }

   /**
    * Walks from read to write with wrap-around; a match empties the whole queue and returns true,
    * while a miss leaves every key queued.
    */
   public static boolean consumeKey(int key) {
      for(int i = keyReadPos; i != keyWritePos; ++i) {
         if (keyQueue[i] == key) {
            keyWritePos = 0;
            keyReadPos = 0;
            return true;
         }

         if (i == 2) {
            i = -1;
         }
      }

      return false;
   }

   public static boolean hasPendingKeys() {
      return keyWritePos > keyReadPos;
   }

   /**
    * Called when screens change so input meant for one screen is not seen by the next.
    */
   public static void clearKeys() {
      keyWritePos = 0;
      keyReadPos = 0;
   }

   /**
    * Advances the current state by one frame; states with no case here, such as 14 and 1000, wait
    * for the upload thread or the name form to change gameState.
    */
   private void tick() {
      switch (gameState) {
         case 0:
            this.updateSplash();
            break;
         case 2:
            this.updateIntro();
            break;
         case 3:
            this.currentLevel.update(this.keyState);
            break;
         case 4:
            this.updateCharSelect();
            break;
         // Level and character come from animFrame and selectedCharacter as left by the menu,
         // character select or intro.
         case 5:
            this.startGame(this.animFrame);
            gameState = 3;
            break;
         case 6:
         case 8:
            this.updateBackground();
            this.scrollText();
            if (consumeKey(1024)) {
               this.setMenu(this.mainMenu);
            }
            break;
         case 7:
         case 11:
            this.updateMenu();
            break;
         // Back from a level: drops it, restores the menu pack and either asks for a name when the
         // score enters the table or returns to the main menu.
         case 9:
            this.currentLevel = null;
            System.gc();
            loadPack("/pak_0.bin");
            if (this.isHighScore(GameScreen.score)) {
               this.showNameInput(GameMidlet.strings[10], this.playerName, 12);
               // 1000 has no tick or paint case, so the loop idles while the form is shown.
               gameState = 1000;
            } else {
               if (this.logo == null) {
                  this.logo = new ImageTile("logo.png");
               }

               this.resetBackground();
               this.setMenu(this.mainMenu);
            }
            break;
         // Score pages: state 10 returns to the score submenu when uploads are on, state 13 always
         // to the main menu.
         case 10:
         case 13:
            this.updateBackground();
            this.scrollText();
            if (consumeKey(1024)) {
               if (gameState == 10) {
                  this.setMenu(this.uploadEnabled ? this.scoreMenu : this.mainMenu);
               } else {
                  this.setMenu(this.mainMenu);
               }
            }
            break;
         case 12:
            this.scrollText();
            if (consumeKey(1024)) {
               this.pauseGame();
            }
      }

      // frameCounter advances every tick and drives blinking, bobbing and the intro timeout.
      ++frameCounter;
   }

   /**
    * Draws the screen for the current state; the pause menu and in-game help are painted over the
    * level.
    */
   public void paint(Graphics g) {
      switch (gameState) {
         case 0:
            this.drawSplash(g);
            break;
         case 2:
            this.drawIntro(g);
            break;
         case 3:
            this.currentLevel.paint(g);
            break;
         case 4:
            this.drawCharSelect(g);
            break;
         // Wait screen: strings[11] while an upload runs, strings[21] while a level is being
         // opened or closed.
         case 5:
         case 9:
         case 14:
            g.setClip(0, 0, 176, 208);
            g.setColor(7108095);
            g.fillRect(0, 0, 176, 208);
            drawShadowText(g, gameState == 14 ? GameMidlet.strings[11] : GameMidlet.strings[21], 88, 98, Graphics.TOP | Graphics.HCENTER);
            break;
         case 6:
         case 8:
         case 10:
         case 13:
            this.drawBackground(g);
            this.paintTextPage(g);
            break;
         case 7:
            this.drawMenu(g, 0);
            break;
         case 11:
            this.currentLevel.paint(g);
            this.drawMenu(g, 0);
            break;
         case 12:
            this.currentLevel.paint(g);
            this.paintTextPage(g);
      }

   }

   /**
    * Losing the display pauses play; showNotify does nothing, so the game stays on the pause menu
    * when the canvas returns.
    */
   public void hideNotify() {
      this.pauseGame();
   }

   public void showNotify() {
   }

   /**
    * Each frame runs tick, then repaint and serviceRepaints, then sleeps for the rest of 60 ms, so
    * frames are never shorter than that but may be longer.
    */
   public void run() {
      if (this.running) {
         this.performUpload();
      } else {
         this.running = true;

         while(this.running) {
            long when = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            when = System.currentTimeMillis() - when;
            if (when < 60L) {
               try {
                  Thread.sleep(60L - when);
               } catch (Exception ignored) {
                  ;
               }
            }
         }

      }
   }

   public void exitApp() {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   /**
    * Result lies between -(range - 1) and range - 1 because % keeps the sign of nextInt.
    */
   public static int randomSigned(int range) {
      return random.nextInt() % range;
   }

   /**
    * Result lies in 0 to range - 1, e.g. range 2 gives 0 or 1.
    */
   public static int randomNonNegative(int range) {
      return Math.abs(random.nextInt() % range);
   }

   /**
    * Integer sine scaled to about 128 for 0 to 360 degrees, built from the first-quadrant table by
    * symmetry; e.g. 150 reads entry 30 and gives 64, and 210 gives -64. 360 and above give 0.
    */
   public static int sin(int degrees) {
      if (degrees < 90) {
         return sineTable[degrees];
      } else if (degrees == 90) {
         return 127;
      } else if (degrees < 180) {
         return sineTable[180 - degrees];
      } else if (degrees == 180) {
         return 0;
      } else if (degrees < 270) {
         return -sineTable[degrees - 180];
      } else if (degrees == 270) {
         return -127;
      } else {
         return degrees < 360 ? -sineTable[360 - degrees] : 0;
      }
   }

   /**
    * Shifts by 90 degrees and wraps once into 0 to 359 before calling sin; e.g. cos(300) becomes
    * sin(30) = 64, and cos(0) gives 127.
    */
   public static int cos(int degrees) {
      degrees += 90;
      if (degrees < 0) {
         degrees += 360;
      } else if (degrees > 359) {
         degrees -= 360;
      }

      return sin(degrees);
   }

   static {
      stepPattern = new byte[]{0, 1, 0, 2};
      // loadPack calls equals on loadedPack before any pack is loaded, so it must start non-null;
      // the empty name also forces the first load.
      loadedPack = "";
   }
}
