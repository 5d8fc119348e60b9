/*
 * Entry point of the game. It builds the main menu, level list, options form and help screens from
 * indexed resource strings, and creates the GameScreen canvas and the menu lazily. commandAction
 * sends each command to a handler chosen by the displayable it came from. Each handler sets
 * current, and after any BACK command commandAction shows current, so that field decides where
 * "back" ends up. maxLevel is read from stored byte 0 when the app starts and limits how many
 * levels the level list offers.
 */
package tordetor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

import game.Alert;
import game.GameCanvas;
import game.GameMIDlet;
import game.Resources;
import game.SplashScreen;
import game.SpriteSet;

public final class BreakMMIDlet extends GameMIDlet implements CommandListener, ItemStateListener
{
	GameScreen game;
	/**
	 * This is the highest unlocked level, 0-based; the level list shows maxLevel + 1 entries.
	 */
	static int maxLevel;
	
	private List mainMenu;
	private final static Image[] menuIcons = new Image[5];

	/**
	 * This is the screen commandAction returns to after a BACK command.
	 */
	private Displayable current;

	private Form optionsForm;
	private ChoiceGroup optionsGroup;
	private final static Image[] optionIcons = new Image[3];
	
	private List helpList;
	private final static Image[] helpIcons = new Image[7];

	private List levelList;

	private boolean splashShown;
   
	public BreakMMIDlet()
	{
		// The 1 is passed to GameMIDlet unchanged.
		super(1);
		
		Alert.setBackLabel(Resources.getString(35));
	}

	public void startGame()
	{
		setInGame(true);
		getCanvas().newGame();
		showCanvas();
	}

	public void continueGame()
	{
		showCanvas();
	}
  
	protected void startApp()
	{
		super.startApp();
		// A negative stored byte is clamped to 0, so at least level 1 is always listed.
		maxLevel = Math.max(0, readByte(0));
		// startApp runs again after each resume from pause in the MIDP lifecycle, so this flag
		// keeps the splash to the first start.
		if (!splashShown)
		{
			splashShown = true;
			showDisplayable(new SplashScreen(this, "/splash.jpg", 2000));
		}
	}

	public GameCanvas getCanvas()
	{
		if (game == null)
			game = new GameScreen(this);
		
		return game;
	}

	/**
	 * The list is built once. Its five entries use strings 75 to 79, and their indices match the
	 * cases in handleMainMenu.
	 */
	public List getList()
	{
		if (mainMenu == null)
		{
			loadIcons();
         
			String[] titles = new String[menuIcons.length];
			for (int i = 0; i < titles.length; ++i)
				titles[i] = Resources.getString(75 + i);
			
			mainMenu = newList(getAppProperty("MIDlet-Name"), titles, menuIcons);
			mainMenu.addCommand(new Command(Resources.getString(34), Command.EXIT, 1));
			mainMenu.setCommandListener(this);
		}
		
		return mainMenu;
	}

	public void pauseGame()
	{
		getCanvas().pause();
	}
  
	private void updateMenuLabel()
	{
		// Entry 0 reads as string 74 while a game is in progress and string 75 otherwise; both
		// labels lead to case 0.
		getList().set(0, isInGame() ?
			Resources.getString(74) : Resources.getString(75), menuIcons[0]);
	}

	public void showList()
	{
		updateMenuLabel();
    
		// The menu music loops only when no game is in progress.
		if (!isInGame())
			loopSound(GameScreen.sounds[0]);
    
		current = mainMenu;
		super.showList();
	}

	// filled by append: MicroEmulator drops the images given to the constructor of an IMPLICIT List
	private static List newList(String title, String[] items, Image[] icons)
	{
		List list = new List(title, List.IMPLICIT);
		for (int i = 0; i < items.length; ++i)
			list.append(items[i], icons[i]);
		return list;
	}

	/**
	 * Frames 0 to 4 of the icon sheet are the menu icons and frames 5 to 7 the option icons. All
	 * seven help entries reuse menu icon 3.
	 */
	private void loadIcons()
	{
		SpriteSet s = Resources.loadSpriteSet("/menuIcons.resourceJ2ME");
    
		int i = 0; for (int cnt = 5; i < cnt; ++i)
			menuIcons[i] = s.get(i).getImage();
		
		i = 0; for (int cnt = 3; i < cnt; ++i)
			optionIcons[i] = s.get(5 + i).getImage();
		
		i = 0; for (int cnt = helpIcons.length; i < cnt; ++i)
			helpIcons[i] = menuIcons[3];
	}

	private void handleMainMenu(Command command)
	{
		current = mainMenu;
		if (command == List.SELECT_COMMAND)
			switch (mainMenu.getSelectedIndex())
			{
			// The same entry either resumes a game in progress or starts a new one.
			case 0:
				if (isInGame())
					continueGame();
				else
					startGame();
				break;
				
			case 1:
                // select level
				String[] items = new String[maxLevel + 1];
				Image[] icons = new Image[items.length];
				
				// Index i is shown as string 32 followed by i + 1, so stored level 0 reads as
				// level 1.
				for (int i = 0; i <= maxLevel; i++)
				{
					items[i] = new StringBuffer().append(Resources.getString(32)).append(" ")
								.append(i + 1).toString();
					icons[i] = menuIcons[0];
				}
				
				levelList = newList(Resources.getString(76), items, icons);
				levelList.addCommand(new Command(Resources.getString(35), Command.BACK, 1));
				levelList.setCommandListener(this);
				showDisplayable(levelList);
				break;
				
			case 2:
                // options
				String[] options = new String[optionIcons.length];
				int i = 0; for (int cnt = options.length; i < cnt; ++i)
					options[i] = Resources.getString(22 + i);
				
				optionsForm = new Form(Resources.getString(77));
				// The three check boxes use strings 22 to 24 and mirror the sound, vibration and
				// flash settings. Changes are applied at once by itemStateChanged.
				optionsGroup = new ChoiceGroup("", Choice.MULTIPLE, options, optionIcons);
				optionsGroup.setSelectedIndex(0, isSound());
				optionsGroup.setSelectedIndex(1, isVibra());
				optionsGroup.setSelectedIndex(2, isFlash());
				optionsForm.append(optionsGroup);
				optionsForm.addCommand(new Command(Resources.getString(35), Command.BACK, 1));
				optionsForm.setItemStateListener(this);
				optionsForm.setCommandListener(this);
				showDisplayable(optionsForm);
				break;
			case 3:
                // help
				String[] help = new String[7];
				
				i = 0; for (int cnt = help.length; i < cnt; ++i)
					help[i] = Resources.getString(25 + i);

				helpList = newList(Resources.getString(78), help, helpIcons);
				helpList.addCommand(new Command(Resources.getString(35), Command.BACK, 1));
				helpList.setCommandListener(this);
				showDisplayable(helpList);
				break;

			case 4:

				StringBuffer s = new StringBuffer();
				s.append(getAppProperty("MIDlet-Name"));
				s.append("\n" + Resources.getString(42) + " ");
				s.append(getAppProperty("MIDlet-Version"));
				s.append("\n");
				s.append(getAppProperty("MIDlet-Vendor"));
				s.append("\n");
				s.append(Resources.getString(33));
				s.append("\n\n");
				s.append(Resources.getString(49));
				
				showAlert(Resources.getString(79), s.toString(), null);
				break;
			}
		else
			destroyApp(false);  // exit
	}

	private void handleOptions(Command command)
	{
		current = mainMenu;
		if (command.getCommandType() == Command.BACK)
			showDisplayable(mainMenu);
	}

	public void itemStateChanged(Item item)
	{
		// The old sound state is kept so the menu music starts only when sound goes from off to
		// on, not on every toggle.
		boolean before = isSound();
		
		setSound(optionsGroup.isSelected(0));
		setVibra(optionsGroup.isSelected(1));
		setFlash(optionsGroup.isSelected(2));

		if (before == false && isSound())
			loopSound(GameScreen.sounds[0]);
	}

	private void handleLevelSelect(Command command)
	{
		current = mainMenu;
		if (command.getCommandType() == Command.BACK)
		{
			showDisplayable(mainMenu);
		}
		else if (command == List.SELECT_COMMAND)
		{
			// The 0-based list index is stored as the level before startGame calls newGame.
			GameScreen.level = levelList.getSelectedIndex();
			startGame();
		}
	}

	private void handleHelp(Command command)
	{
		current = mainMenu;
		// Tracing BACK from the help list: this shows helpList, then commandAction shows current,
		// the main menu, which is what stays on screen.
		if (command.getCommandType() == Command.BACK)
		{
			showDisplayable(helpList);
		}
		else if (command == List.SELECT_COMMAND)
		{
			Form f = null;
			
			switch (helpList.getSelectedIndex())
			{
			// The first entry shows an alert that returns to the help list and builds no form.
			case 0:
				showAlert(Resources.getString(25), Resources.getString(48), helpList);
				return;
				
			case 1:
                // keys
				f = new Form(Resources.getString(26));
				Canvas canvas = getCanvas();
				StringBuffer s = new StringBuffer();
				
				s.append(Resources.getString(45));
				s.append(canvas.getKeyName(canvas.getKeyCode(Canvas.UP)));
				s.append("\n\n");
				s.append(Resources.getString(46));
				s.append(canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)));
				s.append("\n\n");
				s.append(Resources.getString(43));
				s.append(canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)));
				s.append("\n\n");
				s.append(Resources.getString(44));
				s.append(canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT)));
				s.append("\n\n");
				s.append(Resources.getString(47));
				s.append(canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)));
				s.append("\n\n");
				f.append(s.toString());
				break;

			case 2:
				f = new Form(Resources.getString(27));
				// Brick sprites 11 to 15 are paired with strings 0 to 4.
				for (int i = 11; i <= 15; ++i)
				{
					int k = i - 11;
					
					Image img = GameScreen.brickSprites.get(i).getImage();
				f.append(new ImageItem("", img, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
				f.append(new StringBuffer().append(Resources.getString(0 + k)).append("\n\n").toString());
				}
				break;
			case 3:
				f = buildHelpForm(28, 0, 4);
				break;
			case 4:
				f = buildHelpForm(29, 5, 9);
				break;
			case 5:
				f = buildHelpForm(30, 10, 13);
				break;
			case 6:
				f = buildHelpForm(31, 14, 16);
			}

			if (f != null)
			{
				f.addCommand(new Command(Resources.getString(35), Command.BACK, 1));
				f.setCommandListener(this);
				// Help pages are not among the screens commandAction dispatches on. A BACK press
				// on one only reaches the final showDisplayable(current), which brings back the
				// help list.
				current = helpList;
				showDisplayable(f);
			}
		}
	}

	/**
	 * This shows power-ups startPowerUp to endPowerUp inclusive, each described by string 5 + i.
	 * For example, (29, 5, 9) lists power-ups 5 to 9 with strings 10 to 14.
	 */
	private Form buildHelpForm(int titleIndex, int startPowerUp, int endPowerUp)
	{
		Form f = new Form(Resources.getString(titleIndex));
    
		for (int i = startPowerUp; i <= endPowerUp; i++)
		{
			Image pu = PowerUp.sprites.get(i).getImage();
			f.append(new ImageItem("", pu, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
			f.append(new StringBuffer().append(Resources.getString(5 + i)).append("\n\n").toString());
		}
    
		return f;
	}

	public void commandAction(Command command, Displayable d)
	{
		if (d == mainMenu)
			handleMainMenu(command);
		else if (d == optionsForm)
			handleOptions(command);
		else if (d == levelList)
			handleLevelSelect(command);
		else if (d == helpList)
			handleHelp(command);
    
		// This runs after the handler has set current, so it overrides any screen the handler
		// itself showed on BACK.
		if (command.getCommandType() == Command.BACK)
			showDisplayable(current);
	}
}
