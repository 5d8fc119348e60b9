/*
 * A rows x columns map of short values, stored row by row in an array the caller supplies, plus a
 * cell pixel size that is set separately.
 */
package game;

public final class Grid {
	
	private int rows;
	private int columns;
	private short[] cells;
	private int cellWidth;
	private int cellHeight;
	
	// cells row by row
	public Grid(int rows, int columns, short[] cells) {
		this.rows = rows;
		this.columns = columns;
		this.cells = cells;
	}
	
	public int getRows() {
		return rows;
	}
	
	public int getColumns() {
		return columns;
	}
	
	public void setCellWidth(int width) {
		cellWidth = width;
	}
	
	public void setCellHeight(int height) {
		cellHeight = height;
	}
	
	public int getCellWidth() {
		return cellWidth;
	}
	
	public int getCellHeight() {
		return cellHeight;
	}
	
	// 0 outside the grid
	public int get(int col, int row) {
		if (col < 0 || col >= columns || row < 0 || row >= rows) {
			return 0;
		}
		// For example, with 10 columns, col 3 of row 2 reads index 23.
		return cells[row * columns + col];
	}
	
	/**
	 * Unlike get, this takes row before col and does no range check: a col past the width writes
	 * into the next row. The cast keeps only the low 16 bits, so 70000 is stored as 4464.
	 */
	public void setCell(int value, int row, int col) {
		cells[row * columns + col] = (short)value;
	}
}
