/*
 * Draws a high-score table for one level at a time: its title and five rows of rank, name and
 * extra text from the ScoreStore. next, previous and refresh choose a level and call showLevel,
 * which copies that level's five entries into names and descriptions and requests a repaint; paint
 * only reads those arrays. Layout is computed once from the canvas size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LevelMenu {

    private boolean initialized = true;
    private Canvas canvas;
    private int width;
    private int height;
    private int centerX;
    private int firstRowY;
    private int rowSpacing;
    private String title = "";
    private String[] names = new String[]{"", "", "", "", ""};
    private String[] descriptions = new String[]{"", "", "", "", ""};
    private int cursor = 0;
    private int titleColor = 0x71ff2b;
    private int nameColor = 0xd9fe2a;
    private int descColor = 0xf06600;
    private Font titleFont;
    private Font rowFont;
    private LevelData[] levels;
    private int current = 0;
    private boolean painting;
    private ScoreStore scores;

    public LevelMenu(Canvas _screen, LevelData[] _levels, ScoreStore _scores) {
        canvas = _screen;
        levels = _levels;
        scores = _scores;
        
        width = canvas.getWidth();
        height = canvas.getHeight();
        titleFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);

        rowFont = Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL);

        // Rows begin 30/127 of the way down and spread over 97/127 of the height; at height 127
        // paint puts them at y 30, 49, 68, 88 and 107.
        firstRowY = 30 * height / 127;
        rowSpacing = 97 * height / 127;
        centerX = width / 2;
        showLevel(_levels[current]);
    }

    public void paint(Graphics g) {
        painting = true;
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        g.setColor(titleColor);
        g.setFont(titleFont);
        // Anchor 17 is HCENTER (1) plus TOP (16), so the title is centred across the width.
        g.drawString(title, centerX, 5, 17);

        for (int j = 0; j < names.length; j++) {
            g.setColor(nameColor);
            g.setFont(rowFont);
            g.drawString(
                    String.valueOf(j + 1) + ' ' + names[j],
                    1,
                    firstRowY + j * rowSpacing / names.length,
                    Graphics.TOP | Graphics.LEFT);

            g.setColor(descColor);
            g.drawString(
                    descriptions[j],
                    width - 1,
                    firstRowY + j * rowSpacing / descriptions.length,
                    Graphics.TOP | Graphics.RIGHT);
        }
        painting = false;
    }

    public void next() {
        // Wraps by names.length (5), so levels must hold at least five entries.
        current = (current + 1) % names.length;
        showLevel(levels[current]);
    }

    public void previous() {
        // 1 % names.length binds first and equals 1, so this adds 4 and wraps: from 0 it goes to
        // 4.
        current = (current + (names.length - 1 % names.length)) % names.length;
        showLevel(levels[current]);
    }

    /** Redisplay the entries of the current level. */
    public void refresh() {
        showLevel(levels[current]);
    }

    public void showLevel(LevelData data) {
        title = data.title;
        for (int i = 1; i <= 5; i++) {
            // Empty slots come back as blank entries, so those rows show empty text.
            ScoreEntry entry = scores.getEntry(data.index, i);
            names[i - 1] = entry.name;
            descriptions[i - 1] = entry.extra;
        }
        canvas.repaint();
    }
}
