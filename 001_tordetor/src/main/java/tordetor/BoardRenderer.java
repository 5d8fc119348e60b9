/*
 * Draws a level grid into one offscreen 128x128 image. setLevel builds two wall tiles from the
 * level's three colours: a plain gradient and a darkened one. setTileSet supplies the brick
 * images. Once both have run, the whole board is drawn. Each cell is drawn either as a brick with
 * overlays or as a wall tile. A wall tile is pieced together from the two gradients according to
 * which neighbouring cells are empty. repaintCell patches single cells afterwards and reports the
 * changed area to GameScreen.renderer, and drawBuffer blits the result.
 */
package tordetor;

import com.nokia.mid.ui.DirectUtils;

import game.GameCanvas;
import game.GradientFill;
import game.Grid;
import game.SpriteSet;
import game.Tile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardRenderer
{
	private Level level;
	private Grid grid;
	private SpriteSet tiles;
	private Image buffer = Image.createImage(128, 128);
	private int cellHeight; private int cellWidth;
	private Tile tileA; private Tile tileB;

	private static int shade(int color)
	{
		return GradientFill.scaleColor(color, 40);
	}

	/**
	 * Both images are 16x128 and start opaque black. The top 64 rows fade from t1 to t2 and the
	 * bottom 64 from t2 to t3. The second image repeats this with each colour passed through
	 * scaleColor with factor 40.
	 */
	private SpriteSet buildTileSet(int t1, int t2, int t3)
	{
		Image base = DirectUtils.createImage(16, 128, 0xFF000000);
		Image shaded = DirectUtils.createImage(16, 128, 0xFF000000);

		GradientFill.fill(base, 0, 0, 16, 64, t1, t2);
		GradientFill.fill(base, 0, 64, 16, 64, t2, t3);

		int o1 = shade(t1);
		int o2 = shade(t2);
		int o3 = shade(t3);

		GradientFill.fill(shaded, 0, 0, 16, 64, o1, o2);
		GradientFill.fill(shaded, 0, 64, 16, 64, o2, o3);

		Tile[] sprites = new Tile[] { new Tile(base), new Tile(shaded) };
		return new SpriteSet(sprites);
	}

	public BoardRenderer()
	{
	}

	public void setLevel(Level level)
	{
		this.level = level;
		grid = level.grid;
		cellHeight = grid.getCellHeight();
		cellWidth = grid.getCellWidth();

		SpriteSet ts = buildTileSet(level.topColor, level.middleColor, level.bottomColor);

		// Frame 0, the plain gradient, becomes tileA and is used where a cell is empty. Frame 1,
		// the shaded gradient, becomes tileB and is used where a cell is filled.
		setTilePair(ts.get(0), ts.get(1));
		redraw();
	}

	public void setTileSet(SpriteSet tileSet)
	{
		tiles = tileSet;
		redraw();
	}

	private void setTilePair(Tile tileA, Tile tileB)
	{
		this.tileA = tileA;
		this.tileB = tileB;
	}

	/**
	 * The right, lower and diagonal neighbours are redrawn too, because their wall tiles read this
	 * cell as their left, top or top-left neighbour. With cellWidth 8 and cellHeight 4, cell (2,3)
	 * reports the rectangle x 16, y 12, w 10, h 6.
	 */
	public void repaintCell(int col, int row)
	{
		Graphics g = buffer.getGraphics();

		drawCell(g, col, row);
		drawCell(g, col, row + 1);
		drawCell(g, col + 1, row);
		drawCell(g, col + 1, row + 1);

		int y; int x; int h; int w;
		y = row * cellHeight;
		x = col * cellWidth;
		h = cellHeight + 2;
		w = cellWidth + 2;

		GameScreen.renderer.addSpare(x, y, w, h);
	}
  
	public void drawBuffer(Graphics g, int x, int y)
	{
		GameCanvas.resetClip(g);
		// 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the buffer's top-left corner.
		g.drawImage(buffer, x, y, 20);
	}

	public Image getBuffer() { return buffer; }

	private void redraw()
	{
		// This guard lets setLevel and setTileSet be called in either order. The full draw happens
		// only once the level, the brick set and both wall tiles exist.
		if (level != null && tiles != null && tileA != null && tileB != null)
		{
			Graphics g = buffer.getGraphics();
			drawAll(g);
		}
	}

	private void drawAll(Graphics g)
	{
		int col = 0; for (int cols = grid.getColumns(); col < cols; ++col)
		{
			int row = 0;
			  for (int rows = grid.getRows(); row < rows; ++row)
				  drawCell(g, col, row);
		}
	}

	private void drawCell(Graphics g, int col, int row)
	{
		if (col >= 0 && col < grid.getColumns() && row >= 0 && row < grid.getRows())
		{
			int cell = grid.get(col, row);
			if (cell != 0)
			{
				int x = col * cellWidth;
				int y = row * cellHeight;
				// y is passed before x because drawBrick takes top, then left.
				drawBrick(g, cell, y, x);
			}
			else
      {
        drawWallTile(g, cell, col, row);
      }
		}

	}

  private void drawWallTile(Graphics g, int cell, int col, int row)
  {
    int x = col * cellWidth;
    int y = row * cellHeight;

    boolean openTL = grid.get(col - 1, row - 1) == 0;
    boolean openT = grid.get(col, row - 1) == 0;
    boolean openL = grid.get(col - 1, row) == 0;
    boolean openC = cell == 0;

    // top-left corner of cell
    Tile t1 = openTL ? tileA : tileB;

    // The left two-pixel column depends on the top-left and left neighbours. If all four cells
    // agree, one tile fills the whole cell. Otherwise a 2x2 corner takes the top-left neighbour's
    // tile and the rest of the column takes the left neighbour's tile.
    if (openTL == openL)
    {
      if (openTL == openT && openT == openC)
      {
        t1.drawPart(g, x, y, cellWidth, cellHeight);
        GameCanvas.resetClip(g);
        return;
      }
      else
        t1.drawPart(g, x, y, 2, cellHeight);
    }
    else
    {
      // left part
      t1.drawPart(g, x, y, 2, 2);
      t1 = openL ? tileA : tileB;
      t1.drawPart(g, x, y + 2, 2, cellHeight - 2);
    }

    // top row of cell
    t1 = openT ? tileA : tileB;

    // The remaining width takes the top neighbour's tile. A two-pixel top row is split off only
    // when the top cell and this cell differ.
    if (openT == openC)
      t1.drawPart(g, x + 2, y, cellWidth - 2, cellHeight);
    else
    {
      t1.drawPart(g, x + 2, y, cellWidth - 2, 2);
      t1 = openC ? tileA : tileB;
      t1.drawPart(g, x + 2, y + 2, cellWidth - 2, cellHeight - 2);
    }

    GameCanvas.resetClip(g);
  }

	private void drawBrick(Graphics g, int cell, int top, int left)
	{
		int tile = Level.low8(cell);
		if (tile != 0)
			tiles.get(Level.brickFrame(tile)).draw(g, left, top, 0);
		
		// A nonzero high part overlays brick frame 2 on the cell.
		if (Level.high(cell) != 0)
			tiles.get(2).draw(g, left, top, 0);
		
		int count = Level.count(tile);
		
		// The count picks the overlay: a count of 2 draws frame 0, and 3 or more draws frame 1.
		if (count > 1)
			tiles.get(count == 2 ? 0 : 1).draw(g, left, top, 0);
	}
}
