import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This screen asks the player to enter their name after finishing a level
 */
public class NameEntryScreen {

    private boolean isActive = true;

    private Canvas canvas;
    private int width;
    private int height;
    private int centerX;

    /*
     * Vertical spacing values, scaled to the screen height.
     */
    private int topPad;
    private int titleSpacing;
    private int scoreSpacing;
    private int timerSpacing;
    private int gapSpacing;
    private int nameSpacing;
    private int inputSpacing;
    private int bottomPad;

    private String title = "";
    private String scoreLabel = "Your Score:";
    private String scoreText = ""; /* Displayed score */
    private String nameLabel = "Enter Your Name:";
    private String nameInput = ""; /* String entered by the user */

    private boolean showSeconds = false; /* Whether scoreText shows time */

    /** Level that was just played, if any */
    private LevelData source = null;

    private long elapsedTime = 0;

    private int counter = 0;

    /* Color scheme values */
    private int colorLight = 0xd9fe2a;
    private int colorDark = 0x738713;
    private int colorMid = 0x71ff2b;

    private Font boldFont;
    private Font plainFont;
    private boolean drawing;

    /* Multi-tap input state */
    private int lastKey = 0;
    private int cycleIndex = 0;
    private long lastKeyTime = 0;
    private boolean uppercase = true;
    private long keyTimeout = 775; /* Multi-tap timeout in milliseconds */
    /* English keypad layout */
    private String[][] keyMap = {
            /* 0 */ { "+", ".", "-", "?", "!", "@", "1", "0" },
            /* 1 */ { "" }, /* Replaces the last character with nothing */
            /* 2 */ { "a", "b", "c", "2" },
            /* 3 */ { "d", "e", "f", "3" },
            /* 4 */ { "g", "h", "i", "4" },
            /* 5 */ { "j", "k", "l", "5" },
            /* 6 */ { "m", "n", "o", "6" },
            /* 7 */ { "p", "q", "r", "s", "7" },
            /* 8 */ { "t", "u", "v", "8" },
            /* 9 */ { "w", "x", "y", "z", "9" },
            /* 10 */ { "" },
            /* 11 */ { " ", "#", "*" }
    };

    /*
     * Constructor, takes the canvas whose size the screen uses.
     */
    public NameEntryScreen(Canvas canvas) {
        // Size is read once, and later canvas size changes are not followed.
        width = canvas.getWidth();
        height = canvas.getHeight();

        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        /* Set the proper spacing values at different resolutions */
        int referenceHeight = 127;
        // Spacings scale from a 127 px reference height and are truncated. Example: height 320
        // gives 24*320/127 = 60 for the title and 4*320/127 = 10 for the padding.
        topPad = 4 * height / referenceHeight;
        titleSpacing = 24 * height / referenceHeight;
        scoreSpacing = 20 * height / referenceHeight;
        timerSpacing = 18 * height / referenceHeight;
        gapSpacing = 15 * height / referenceHeight;
        nameSpacing = 20 * height / referenceHeight;
        inputSpacing = 22 * height / referenceHeight;
        bottomPad = 4 * height / referenceHeight;

        /* Find center point of display at different resolutions */
        centerX = width / 2;
    }

    /*
     * Writes the information and the current state of user input to the screen
     */
    public void drawScreen(Graphics g) {
        /* Set while drawing */
        drawing = true;
        int x, y;

        g.setColor(0x000000); /* Clear the canvas */
        g.fillRect(0, 0, width, height);
        y = topPad;

        x = centerX;

        /* Title */
        g.setFont(boldFont);
        g.setColor(0x7f5da9);
        g.drawString(title, x, y, Graphics.TOP | Graphics.HCENTER);
        y += titleSpacing;
        /* Score label */
        g.setFont(plainFont);
        g.setColor(0xfee82a);
        g.drawString(scoreLabel, x, y, Graphics.TOP | Graphics.HCENTER);
        y += scoreSpacing;
        /* Score text */
        g.setFont(boldFont);
        g.setColor(0xfe752a);
        /* Spell out "seconds" after the trailing " s" */
        if (showSeconds)
            g.drawString(scoreText + "econds", x, y, Graphics.TOP | Graphics.HCENTER);
        else
            g.drawString(scoreText, x, y, Graphics.TOP | Graphics.HCENTER);
        y += timerSpacing + gapSpacing;

        /* Name query */
        g.setFont(plainFont);
        g.setColor(0x2ba3fe);
        g.drawString(nameLabel, x, y, Graphics.TOP | Graphics.HCENTER);
        y += nameSpacing;
        /* Current name input */
        g.setFont(boldFont);
        g.setColor(0x35fe2b);
        // The underscore marks the cursor after the entered text.
        g.drawString(nameInput + "_", x, y, Graphics.TOP | Graphics.HCENTER);
        y += inputSpacing;

        y += bottomPad;

        drawing = false;
    }

    /**
     * Prepare the entry screen to display the result from completing a level
     * 
     * @param result LevelData object representing the completed level
     */
    public void setResult(LevelData result, long time, String score, boolean s) {
        source = result;
        title = source.title;
        elapsedTime = time;
        showSeconds = s; /* Whether to append " s" to scoreText */
        if (showSeconds)
            scoreText = score + ' ' + "s"; /* scoreText displays final score */
        else
            scoreText = score;
    }

    /**
     * Set the entered name, keeping at most 10 characters
     * 
     * @param name the name to set the query fields to
     */
    public void setName(String name) {
        // Same 10 character limit that pressKey keeps.
        nameInput = name.substring(0, Math.min(name.length(), 10));
    }

    /**
     * Clears the name that was entered
     */
    public void clearName() {
        nameInput = "";
    }

    /**
     * Return the entered name
     * 
     * @return the name entered by the player
     */
    public String getName() {
        return nameInput;
    }

    /**
     * Retrieve the level that was just played
     */
    public LevelData getSource() {
        return source;
    }

    /**
     * Retrieve the score achieved when finishing
     */
    public String getScoreText() {
        return scoreText;
    }

    /**
     * Get the time the user took to complete the level
     * 
     * @return the elapsed time in milliseconds
     */
    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Handle keypresses on the entry screen
     */
    public void handleKey(int key) {
        if (key == Canvas.KEY_NUM0)
            pressKey(0);
        if (key == Canvas.KEY_NUM1) /* Deletes the last character */
            pressKey(1);
        if (key == Canvas.KEY_NUM2) /* abc2 */
            pressKey(2);
        if (key == Canvas.KEY_NUM3) /* def3 */
            pressKey(3);
        if (key == Canvas.KEY_NUM4) /* ghi4 */
            pressKey(4);
        if (key == Canvas.KEY_NUM5) /* jkl5 */
            pressKey(5);
        if (key == Canvas.KEY_NUM6) /* mno6 */
            pressKey(6);
        if (key == Canvas.KEY_NUM7) /* pqrs7 */
            pressKey(7);
        if (key == Canvas.KEY_NUM8) /* tuv8 */
            pressKey(8);
        if (key == Canvas.KEY_NUM9) /* wxyz9 */
            pressKey(9);
        // Only characters chosen after the toggle are affected. lastKey is unchanged, so a cycle
        // in progress continues in the new case.
        if (key == Canvas.KEY_STAR) /* Toggle case */
            uppercase = !uppercase;
        if (key == Canvas.KEY_POUND) /* Space and other symbols #* */
            pressKey(11);
    }

    /**
     * Response to a press on the key with index i
     * 
     * @param i the index of the pressed key
     */
    private void pressKey(int i) {
        String cc; /* Current character */

        // Key 1 always takes this branch. Its map holds only "", so cycleIndex stays 0 and the
        // last character is replaced by nothing, which deletes it.
        if ((i == lastKey && (System.currentTimeMillis() - lastKeyTime < keyTimeout)) || i == 1) { /* Same key within time span, or key 1 */
            // Repeat presses within keyTimeout replace the last character with the next one in the
            // cycle. Example: pressing 2 four times quickly gives a, b, c, 2, and a fifth press
            // wraps to a.
            cycleIndex = (cycleIndex + 1) % keyMap[i].length;
            // Math.max keeps this at 0 on an empty name.
            nameInput = nameInput.substring(0, Math.max(nameInput.length() - 1, 0));
        } else { /* New character */
            cycleIndex = 0;
            // At 10 characters a new key overwrites the last character instead of being dropped.
            if (nameInput.length() >= 10)
                nameInput = nameInput.substring(0, Math.max(nameInput.length() - 1, 0));
            else
                /* Room for a new character */
                nameInput = nameInput; /* Accept current string */
        }
        cc = keyMap[i][cycleIndex];
        // Digits and symbols are unchanged by the case conversion.
        if (uppercase)
            cc = cc.toUpperCase();
        else
            cc = cc.toLowerCase();

        /* Append current character */
        nameInput = nameInput.concat(cc);
        nameInput = nameInput.substring(0, Math.min(nameInput.length(), 10));

        /* Adjust variables having to do with repetition */
        lastKey = i;
        // Repeats are timed from this press, so each quick press extends the window.
        lastKeyTime = System.currentTimeMillis();
    }

}
