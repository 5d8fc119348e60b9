/*
 * A text form with a single Back command; choosing Back shows the screen passed as next, or the
 * midlet's main list when next is null.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class Alert extends Form implements CommandListener {
	
	/**
	 * This is static and is read only in the constructor, so setBackLabel changes only alerts that
	 * are built after the call.
	 */
	private static String backLabel = "Back";
	private GameMIDlet midlet;
	private Displayable next;
	
	public Alert(GameMIDlet midlet, String title, String text, Displayable next) {
		super(title);
		this.midlet = midlet;
		this.next = next;
		append(text);
		addCommand(new Command(backLabel, Command.BACK, 1));
		setCommandListener(this);
	}
	
	public static void setBackLabel(String label) {
		backLabel = label;
	}
	
	// Back shows the next screen, or the main menu when there is none
	public void commandAction(Command command, Displayable displayable) {
		if (next == null) {
			midlet.showList();
		} else {
			midlet.showDisplayable(next);
		}
	}
}
