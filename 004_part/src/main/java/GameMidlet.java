/*
 * Starts the game: sets the shared instance, loads a table of strings, then builds the game
 * canvas. On shutdown it stops the game loop and saves scores. Text is fetched from the loaded
 * table by index, and getFormatted fills its %U markers in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  public static GameMidlet instance;
  private GameCanvas game;
  public static String[] strings;
  
  
  public GameMidlet() {
    // Set first because loadStrings reaches the resource through instance.
    instance = this;
    loadStrings("/lang.dat");
    game = new GameCanvas(this);
  }
  
  public void startApp() {

	  
  }
  public void pauseApp() {
  
    // Handle when your midlet gets pushed into the background or minimized
    game.pauseGame();
  }
  public void destroyApp(boolean unconditional) {

    // Handle when your midlet is closed (when it's killed off).
   
    game.running = false;
    // Scores are saved under a fixed name after running is cleared.
    game.saveScores("EdEddEddy");
  }
  
  public static void loadStrings(String language) {
	    try {
	      DataInputStream dataInputStream = null;
	      InputStream stream = null;
	      stream = GameMidlet.instance.getClass().getResourceAsStream(language);
	      dataInputStream = new DataInputStream(stream);
	      // The resource holds an int count followed by that many UTF strings. Any failure is
	      // swallowed, which leaves strings null or only partly filled.
	      strings = new String[dataInputStream.readInt()];
	      for (int i = 0; i < strings.length; i++) strings[i] = dataInputStream.readUTF();
	      dataInputStream.close();
	    } 
	    catch (Exception ea) { }
	  }
	  
	  public static String getString(int id) {
	    return strings[id];
	  }
	  
	  public static String getFormatted(int id, String[] values) {
	    String string = new String(getString(id));
	    if (values.length == 1)
	      string = replaceFirst(string, "%U", values[0]);
	    else
	      for (int i = 0; i < values.length; i++) {
	        string = replaceFirst(string, "%U", values[i]);
	      }
	    return string;
	  }

	  public static String replaceFirst(String string, String pattern, String replacement) {
	    int index = 0;
	    String newString = string;
	    // Only the first match is replaced, and with no match the input string is returned as is.
	    if ( (index = string.indexOf(pattern)) != -1) {
	      newString =
	          string.substring(0, index) + replacement +
	          string.substring(index + pattern.length());
	    }
	    return newString;
	  }


}
