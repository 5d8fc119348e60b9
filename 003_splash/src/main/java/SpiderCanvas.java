import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Container for GameScreen, menu and text screens.
 * This will pass on keypress events to the active GameScreen or the
 * active menu screen. Set this as current Canvas for display.
 */
public class SpiderCanvas extends Canvas implements CommandListener,Handler {

  private Spiders midlet;
  public GameScreen world;
  private Menu menu;
  private NameEntryScreen nameEntryScreen;
  public LevelData[] levels;
  public int width,height;
  private boolean playing, paused;
  private long time;

  // menu items
  private String[] menuItems = { "Play","Continue","Options","High Scores","Exit" };
  /**
   * Parallel to menuItems; index 1 is Continue.
   */
  private boolean[] menuEnabled = { true,true,true,true,true };
  private String[] levelNames = { "Spider Hider","Spider Herder","Spider Feeder","Spider Remover","Spider Pusher" };
  /**
   * Parallel to levelNames; only indexes 2 and 4 start enabled.
   */
  private boolean[] levelEnabled = { false, false, true, false, true }; // only some levels are selectable

  // commands
  private Command selectCommand = new Command("Select", Command.OK, 1);
  private Command menuCommand = new Command("Menu", Command.BACK, 2);
  private Command backCommand = new Command("Back", Command.BACK, 3);
  private Command exitCommand = new Command("Exit", Command.EXIT, 4);
  /**
   * 0 is the main menu, 1 the level list, and -1 a sub-screen where selectMenuItem does nothing.
   */
  private int state;
  private boolean introShown = false;
  private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private boolean countdown;
  private LevelData selectedLevel;
  private String countText = "", levelGoal = "";
  private int countColor = 0;

  // which sub-screen is showing while not playing
  public boolean inNameEntry = false;
  public boolean inHelp = false;
  public boolean inHighScores = false;

  public OptionsScreen helpScreen;
  public LevelMenu highScoresScreen;
  // persistent settings and scores, provided by the MIDlet
  public ScoreStore settings;

  public SpiderCanvas(Spiders midlet, LevelData[] levels, ScoreStore settings) {
    this.midlet = midlet;
    this.levels = levels;
    this.settings = settings;
    // a running state set just for the game screen
    this.playing = false;
    this.paused = false;
    // Size is read once, at construction.
    this.width = getWidth();
    this.height = getHeight();
    // gets world reference
    this.world = new GameScreen(this, null); // no level data yet
    // create menu
    this.menu = new Menu(this, menuItems, menuEnabled);
    // nothing to continue yet
    menu.setEnabled(1, false);
    // which menu to display
    state = 0;
    // show appropriate commands
    addCommand(selectCommand);
    addCommand(exitCommand);
    setCommandListener(this);
    // score screen, shown after a level ends
    nameEntryScreen = new NameEntryScreen(this);
    // options screen, starting from the stored "MS" setting
    helpScreen = new OptionsScreen(this, settings, Integer.parseInt(settings.loadSetting("MS")));
    // browsable level screen
    highScoresScreen = new LevelMenu(this, levels, settings);
  }

  public void resume() {
    playing = true;
  }

  public void pause() {
    playing = false;
  }

  public boolean isPlaying() {
    return playing;
  }

  /**
   * Paint the current game screen.
   * @param g The graphics context to use
   */
  public void paint(Graphics g) {
    Spider s;

    if (playing) {
      // update time counters
      time = System.currentTimeMillis();
      world.paint(g);
      // move and paint each sprite
      g.setColor(0, 0, 0);
      for (int i = 0; i < world.sprites.length; i++) {
        s = world.sprites[i];
        // Sprites move inside paint by wall-clock time, so their speed follows elapsed time rather
        // than frame rate.
        s.move(1, time);
        s.draw(g);
      }
      // paint and update the pointer last; will be the highest sprite
      world.pointer.draw(g);
      // Drawn before the update, so a pointer move shows on the next frame.
      world.pointer.update(time);

      // keep painting the screen with no delay
      repaint();
    } else {
      // not playing: either in countdown mode or menu mode
      if (countdown) {
        // draw the usual game background: pink border around the pen
        g.setColor(255, 0, 255);
        g.fillRect(0, 0, width, height);
        g.setColor(255, 221, 187);
        g.fillRect(world.minX, world.minY, world.maxX - world.minX,
                   world.maxY - world.minY);
        // paint the sprites, still
        g.setColor(0, 0, 0);
        for (int i = 0; i < world.sprites.length; i++) {
          s = world.sprites[i];
          s.draw(g);
        }
        // set the color of the following text, for display over the spider pen
        g.setColor(countColor);
        g.setFont(boldFont);
        // display the count, centered over the pen
        g.drawString(countText,
                     (world.maxX + world.minX) / 2, (world.maxY + world.minY) / 2,
                     Graphics.BOTTOM | Graphics.HCENTER);
        // also write the level's goal, the objective to accomplish, right under it
        g.setColor(255);
        g.setFont(smallFont);
        // The count is anchored by its bottom and the goal by its top, one small-font line below
        // center, so the two don't overlap.
        g.drawString(levelGoal, (world.maxX + world.minX) / 2,
	             (world.maxY + world.minY) / 2 + smallFont.getHeight(), 
                     Graphics.TOP | Graphics.HCENTER);
      } else if(inNameEntry) {
        nameEntryScreen.drawScreen(g);
      } else if(inHighScores) {
	highScoresScreen.paint(g);
      } else if(inHelp) {
	helpScreen.paint(g);
      } else {
        // paint the menu instead
        menu.paint(g);
      }
    }
  }

  // Number keys and game actions are both handled here.
  // While playing: 2/4/6/8 and the arrows move the pointer,
  // 1/3/7/9 move it diagonally, 5 or fire steps the arena.
  // In the menu: 1-3 or up select the previous item, 7-9 or down
  // the next one, 4-6 or fire choose the item.

  public void keyPressed(int keyCode) {
    // Each direction tries the game action first and the number key only in its else branch, so a
    // key that maps to both acts once. Presses only set flags on world.pointer.
    if (playing) {
      if (keyCode == 0)
        return; // ignore unspecified keys

      // general pointer moving
      if (getGameAction(keyCode) == UP) {
        pressUp();
      } else if (keyCode == KEY_NUM2)
        pressUp();
      // general pointer moving
      if (getGameAction(keyCode) == DOWN) {
        pressDown();
      } else if (keyCode == KEY_NUM8)
        pressDown();
      // general pointer moving
      if (getGameAction(keyCode) == LEFT) {
        pressLeft();
      } else if (keyCode == KEY_NUM4)
        pressLeft();
      // general pointer moving
      if (getGameAction(keyCode) == RIGHT) {
        pressRight();
      } else if (keyCode == KEY_NUM6)
        pressRight();
      // step the arena
      if (getGameAction(keyCode) == FIRE) {
        advance(1);
      } else if (keyCode == KEY_NUM5)
        advance(1);
      // pointer move, diagonal
      if (keyCode == KEY_NUM3)
        pressUpRight();
      if (keyCode == KEY_NUM9)
        pressDownRight();
      if (keyCode == KEY_NUM7)
        pressDownLeft();
      if (keyCode == KEY_NUM1)
        pressUpLeft();
    } else if(inNameEntry) {
      // number keys for the NameEntryScreen
      nameEntryScreen.handleKey(keyCode);
      repaint();
    } else if(inHighScores) {
      // browse with the side buttons, or use 4&6
      if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
	highScoresScreen.previous();
      }
      if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
	highScoresScreen.next();
      }
    } else if(inHelp) {
      // options screen
      if (getGameAction(keyCode) == UP || keyCode==KEY_NUM2) {
        helpScreen.previousOption();
      }
      if (getGameAction(keyCode) == DOWN || keyCode==KEY_NUM8 ) {
        helpScreen.nextOption();
      }
      if (getGameAction(keyCode) == FIRE || keyCode==KEY_NUM5 ) {
        helpScreen.activateOption();
      }
      if (getGameAction(keyCode) == LEFT || keyCode==KEY_NUM4 ) {
        helpScreen.decreaseSpeed();
      }
      if (getGameAction(keyCode) == RIGHT || keyCode==KEY_NUM6 ) {
        helpScreen.increaseSpeed();
      }
      repaint();
    } else {
      // menu keys
      if (getGameAction(keyCode) == UP) {
        menu.selectPrevious();
      } else {
        if (keyCode==KEY_NUM1) { menu.selectPrevious(); }
        if (keyCode==KEY_NUM2) { menu.selectPrevious(); }
        if (keyCode==KEY_NUM3) { menu.selectPrevious(); }
      }
      if (getGameAction(keyCode) == FIRE) {
        selectMenuItem();
      } else {
	if (keyCode==KEY_NUM4) { selectMenuItem(); }
	if (keyCode==KEY_NUM5) { selectMenuItem(); }
	if (keyCode==KEY_NUM6) { selectMenuItem(); }
      }
      if (getGameAction(keyCode) == DOWN) {
        menu.selectNext();
      } else {
	if (keyCode==KEY_NUM7) { menu.selectNext(); }
	if (keyCode==KEY_NUM8) { menu.selectNext(); }
	if (keyCode==KEY_NUM9) { menu.selectNext(); }
      }
      repaint();
    }
  }

  public void keyRepeated(int keyCode) {
    // Holding fire or 5 repeats the arena step. Menu repeats move the selection but never choose
    // an item.
    if (playing) {
      if (keyCode == 0)
        return; // ignore unspecified keys

      if (getGameAction(keyCode) == Canvas.FIRE) {
        advance(5);
      } else if (keyCode == Canvas.KEY_NUM5) {
        advance(5);
      }
    } else if(!inNameEntry && !inHighScores) {
      // score and level screens ignore repeats
      if(inHelp) {
        // options screen
        if (getGameAction(keyCode) == UP || keyCode==KEY_NUM2) {
          helpScreen.previousOption();
        }
        if (getGameAction(keyCode) == DOWN || keyCode==KEY_NUM8 ) {
          helpScreen.nextOption();
        }
        if (getGameAction(keyCode) == LEFT || keyCode==KEY_NUM4 ) {
          helpScreen.decreaseSpeed();
        }
        if (getGameAction(keyCode) == RIGHT || keyCode==KEY_NUM6 ) {
          helpScreen.increaseSpeed();
        }

        repaint();
      } else {
        // menu keys
        if (getGameAction(keyCode) == UP) {
          menu.selectPrevious();
        } else {
		if (keyCode==KEY_NUM1) { menu.selectPrevious(); }
		if (keyCode==KEY_NUM2) { menu.selectPrevious(); }
		if (keyCode==KEY_NUM3) { menu.selectPrevious(); }
        }
        if (getGameAction(keyCode) == DOWN) {
          menu.selectNext();
        } else {
          if (keyCode==KEY_NUM7) { menu.selectNext(); }
          if (keyCode==KEY_NUM8) { menu.selectNext(); }
          if (keyCode==KEY_NUM9) { menu.selectNext(); }
        }
        repaint();
      }
    }
  }

  public void keyReleased(int keyCode) {
    if (keyCode == 0)
      return; // ignore unspecified keys
    // Releasing a diagonal key clears both of its axis flags, even if a cardinal key for one axis
    // is still held. Releases outside play are ignored.
    if (playing) {
      // release moving keys
      if (getGameAction(keyCode) == UP) {
        releaseUp();
      } else if (keyCode == KEY_NUM2)
        releaseUp();
      // general pointer moving
      if (getGameAction(keyCode) == DOWN) {
        releaseDown();
      } else if (keyCode == KEY_NUM8)
        releaseDown();
      // general pointer moving
      if (getGameAction(keyCode) == LEFT) {
        releaseLeft();
      } else if (keyCode == KEY_NUM4)
        releaseLeft();
      // general pointer moving
      if (getGameAction(keyCode) == RIGHT) {
        releaseRight();
      } else if (keyCode == KEY_NUM6)
        releaseRight();
      // pointer move, diagonal
      if (keyCode == KEY_NUM3)
        releaseUpRight();
      if (keyCode == KEY_NUM9)
        releaseDownRight();
      if (keyCode == KEY_NUM7)
        releaseDownLeft();
      if (keyCode == KEY_NUM1)
        releaseUpLeft();
    }
  }

  /** Diagonal pointer moving. */
  public void moveUpRight(int speed) {
    // Screen y grows downward, so up is negative y.
    world.pointer.moveBy(speed, -speed);
  }

  public void moveDownRight(int speed) {
    world.pointer.moveBy(speed, speed);
  }

  public void moveDownLeft(int speed) {
    world.pointer.moveBy( -speed, speed);
  }

  public void moveUpLeft(int speed) {
    world.pointer.moveBy( -speed, -speed);
  }

  /** Single-axis pointer moving. */
  public void moveUp(int speed) {
    world.pointer.moveByY( -speed);
  }

  public void moveDown(int speed) {
    world.pointer.moveByY(speed);
  }

  public void moveLeft(int speed) {
    world.pointer.moveByX( -speed);
  }

  public void moveRight(int speed) {
    world.pointer.moveByX(speed);
  }

  /** Step the arena forward in time. The repeat count is currently ignored. */
  public void advance(int repeats) {
    world.stepMovement();
  }

  /** Diagonal pointer moving. */
  public void pressUpRight() {
    world.pointer.movingNorth = true;
    world.pointer.movingEast = true;
  }

  public void pressDownRight() {
    world.pointer.movingSouth = true;
    world.pointer.movingEast = true;
  }

  public void pressDownLeft() {
    world.pointer.movingSouth = true;
    world.pointer.movingWest = true;
  }

  public void pressUpLeft() {
    world.pointer.movingNorth = true;
    world.pointer.movingWest = true;
  }

  /** Cardinal pointer moving. */
  public void pressUp() {
    world.pointer.movingNorth = true;
  }

  public void pressDown() {
    world.pointer.movingSouth = true;
  }

  public void pressLeft() {
    world.pointer.movingWest = true;
  }

  public void pressRight() {
    world.pointer.movingEast = true;
  }

  public void releaseUpRight() {
    world.pointer.movingNorth = false;
    world.pointer.movingEast = false;
  }

  public void releaseDownRight() {
    world.pointer.movingSouth = false;
    world.pointer.movingEast = false;
  }

  public void releaseDownLeft() {
    world.pointer.movingSouth = false;
    world.pointer.movingWest = false;
  }

  public void releaseUpLeft() {
    world.pointer.movingNorth = false;
    world.pointer.movingWest = false;
  }

  /** Cardinal pointer moving. */
  public void releaseUp() {
    world.pointer.movingNorth = false;
  }

  public void releaseDown() {
    world.pointer.movingSouth = false;
  }

  public void releaseLeft() {
    world.pointer.movingWest = false;
  }

  public void releaseRight() {
    world.pointer.movingEast = false;
  }

  /** Selects the highlighted menu item, depending on which menu is showing. */
  public void selectMenuItem() {
    // In state 0 the choice follows menuItems order, in state 1 levelNames order; state -1 matches
    // no branch.
    int choice = menu.getEnabledSelection();

    if (state == 0) {
      if (choice == 0) {
        showLevelSelect();
      }
      if (choice == 1) {
        continueLevel();
      }
      if (choice == 2) {
        showHelp();
      }
      if (choice == 3) {
        showHighScores();
      }
      if (choice == 4) {
        exitGame();
      }
      // level menu, load a level at the numbered index
    } else if (state == 1) {
      // Choice i loads levels[i], so levels needs an entry for every index offered here.
      if (choice == 0) {
        loadLevelAt(0);
      }
      if (choice == 1) {
        loadLevelAt(1);
      }
      if (choice == 2) {
        loadLevelAt(2);
      }
      if (choice == 3) {
        loadLevelAt(3);
      }
      if (choice == 4) {
        loadLevelAt(4);
      }
    }
  }

  /**
   * Required by Handler; messages passed here are dropped.
   */
  public void handle(Object op) {
  }

  /** Load a level, reseting all the level constraints. */
  public void loadLevel(LevelData l) {
    paused = false;
    // The running game stops first. If world.loadLevel refuses the level, the canvas stays on its
    // menu with that game stopped.
    world.stopGame();

    if (world.loadLevel(l)) {
      selectedLevel = l;

      removeCommand(selectCommand);
      removeCommand(backCommand);
      removeCommand(exitCommand);
      addCommand(menuCommand);
      // show introduction
      showCountdown(l);
      // go play
      world.resumeGame();
      // Set only after the countdown: paint draws the countdown only while playing is false, and
      // sprites move only while it is true.
      playing = true;
    }
    repaint();
  }

  /** Pauses the game while going to the menu screen. Will be able to
   * continue the game still in progress. */
  public void returnToMenu() {
    // Does nothing unless a game is running.
    if (playing) {
      paused = true; // when going back to game
      // replace the menu button with the menu commands
      removeCommand(menuCommand);
      addCommand(selectCommand);
      addCommand(exitCommand);
      world.pauseGame();

      state = 0;
      menu.setItems(menuItems, menuEnabled);
      // allow continuing the paused level
      menu.setEnabled(1, true);
      menu.setSelected(1);
      playing = false;
      repaint();
    }
  }

  /** Return from the menu screen to the main game screen with no changes,
   * and continue with level activity. */
  public void continueLevel() {
    removeCommand(selectCommand);
    removeCommand(exitCommand);
    addCommand(menuCommand);

    if (introShown) {
      showCountdown(selectedLevel);
    }
    introShown = false;

    world.unpause();
    paused = false;
    playing = true;
    repaint();
  }

  /**
   * Show a list of levels to choose from, allowing the selection of
   * any enabled level.
   */
  public void showLevelSelect() {
    // remember the main menu state, swap exit for back
    menuEnabled = menu.getEnabled();
    // menuEnabled now holds the current flags, Continue included, so Back restores them.
    state = 1;
    menu.setItems(levelNames, levelEnabled);
    menu.setSelected(0);
    removeCommand(exitCommand);
    addCommand(backCommand);
  }

  // show the options screen, leaving the menu until the menu command is used
  public void showHelp() {
    inHelp = true;
    // -1 makes selectMenuItem ignore choices while the options screen shows.
    state = -1;
    removeCommand(selectCommand);
    addCommand(menuCommand);
    repaint();
  }

  // like the above, but browsable
  public void showHighScores() {
    inHighScores = true;
    // No repaint here; keyPressed and commandAction repaint after selectMenuItem returns.
    highScoresScreen.refresh();
    state = -1;
    removeCommand(selectCommand);
    addCommand(menuCommand);
  }

  /** Leave. */
  public void exitGame() {
    midlet.destroyApp(true);
  }

  /** Load the level indexed. */
  public void loadLevelAt(int i) {
    // get the level, from this.level
    LevelData l = levels[i];

    loadLevel(l);
  }

  /** Display the countdown message over the pen area. */
  public void showCountdown(LevelData l) {
    // for 3 2 1 go: show the information text for the level
    levelGoal = l.instruction;
    // paint draws the still pen with countText while countdown is set and playing is false.
    countdown = true;

    // count down, half a second per step
    for (int n = 3; n >= 0; n--) {
      countText = String.valueOf(n);
      // setColor takes 0xRRGGBB: 255 is blue (0x0000FF), 16711680 is 0xFF0000, 16146944 is
      // 0xF66200, 65280 is 0x00FF00.
      if (n == 3) { countColor = 255; }
      if (n == 2) { countColor = 16711680; }
      if (n == 1) { countColor = 16146944; }
      if (n == 0) { countColor = 65280; countText = "GO!"; }

      repaint();
      // serviceRepaints forces each step to paint before the sleep. The four steps block the
      // calling thread for about 2 seconds.
      serviceRepaints();
      // An interrupted sleep only shortens that step.
      try { Thread.sleep(500); } catch(Exception e) {}
    }
    countdown = false;
  }

  /**
   * Show the score screen with this level and its result.
   */
  public void showScore(LevelData level, long time, String text, boolean showSeconds) {
    inNameEntry = true;
    // Clearing playing stops the repaint loop in paint.
    playing = false;
    state = -1;

    nameEntryScreen.setResult(level, time, text, showSeconds);
  }

  /** Passing on the finish-level event. */
  public void saveScore(NameEntryScreen o) {
    settings.recordScore(o);
  }

  /**
   * Handle commands provided by interface.
   */
  public void commandAction(Command c, Displayable d) {
    // The commands are distinct objects, so at most one branch below runs.
    if (c == exitCommand) {
      exitGame();
    }
    if (c == backCommand) {
      // menuEnabled was saved when the level list opened.
      state = 0;
      menu.setItems(menuItems, menuEnabled);
      menu.setSelected(0);
      removeCommand(backCommand);
      addCommand(exitCommand);
      repaint();
    }
    if (c == menuCommand) {
      if(playing) {
	returnToMenu();
      } else if(inNameEntry) {
	// store the scores, then put back the menu and its buttons
	saveScore(nameEntryScreen);

	// reset the selected level
	selectedLevel = null;
	inNameEntry = false;
	state = 0;
	menu.setItems(menuItems, menuEnabled);
	// disallow continue option again
	menu.setEnabled(1, false);
	// Saved after disabling Continue, so Back from the level list keeps it disabled.
	menuEnabled = menu.getEnabled();
	menu.setSelected(0);
	removeCommand(menuCommand);
	addCommand(selectCommand);
	addCommand(exitCommand);

	repaint();
      } else if(inHighScores) {
	inHighScores = false;
	state = 0;
	menu.setItems(menuItems, menuEnabled);
	menu.setSelected(0);
	removeCommand(menuCommand);
	addCommand(selectCommand);
	addCommand(exitCommand);
	repaint();
      } else if(inHelp) {
	// like high scores, but apply the chosen options first
	helpScreen.applySpeed();
	inHelp = false;
	state = 0;
	menu.setItems(menuItems, menuEnabled);
	menu.setSelected(0);
	removeCommand(menuCommand);
	addCommand(selectCommand);
	addCommand(exitCommand);
	repaint();
      }
    }
    if (c == selectCommand) {
      // trigger the highlighted menu item
      selectMenuItem();
      repaint();
    }
  }

}
