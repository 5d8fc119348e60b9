/*
 * Builds a random board in two shared static grids: cells holds each square's kind and tileTypes
 * holds a type number for clue squares, both flat arrays indexed row*Board.columns+col. generate
 * is the entry point and resets everything else. It picks one of seven layouts and scores each
 * square as ground (1) or empty (0) by its distance to one or more centre points. It then marks
 * edges, drops clues, spreads tiles and places three-square lines, in that order, and finally
 * makes a bounded number of tries at a fallback tile. Each step reads values written by earlier
 * ones, so reordering them changes which squares qualify.
 */
import java.util.Random;

public class BoardGenerator {
    static int spare;
    static boolean ready = false;
    /**
     * Pairs of {value, weight}; the weights sum to 101, matching the 101 possible draws in
     * pickWeighted, so value 5 comes up 25 times in 101.
     */
    static int[][] weightTable = {{0,2},{1,4},{2,4},{3,8},{4,4},{5,25},{6,5},{7,10},{8,5},{9,1},{10,5},{11,2},{12,3},{13,13},{20,10}};
    /**
     * Drawn uniformly, so duplicates act as weights: 2 and 23 each come up three times in eight,
     * and 16 and 25 once each.
     */
    static int[] spreadValues = {2,2,2,23,23,23,16,25};
    static Random random = new Random();
    /**
     * Base of the cutoff in inRange; generate sets it per layout, and inRange adds 0..49 on each
     * call.
     */
    static int threshold;
    static int mode;
    static int coefA;
    static int coefB;
    static int coefC;
    /**
     * Centres for layout 6; rows are drawn below Board.columns and columns below Board.rows, the
     * same pairing that inRange uses for its bounds.
     */
    static int p1Row, p1Col, p2Row, p2Col, p3Row, p3Col;
    static boolean anyPlaced = false;
    /**
     * Type per clue square, stored as the table value plus one so that 0 means no type.
     */
    static int[] tileTypes = new int[242];
    /**
     * Square kinds: 0 empty, 1 ground, 9 clue, 2 edge, and other values from lines and spreading;
     * the comparisons against 9 elsewhere rely on these codes.
     */
    static int[] cells = new int[242];

    /**
     * All three squares from col rightward must be occupied and below 9. Unless row is the last
     * row, the three squares beneath must be at most 9, so values such as 12..25 underneath block
     * the spot.
     */
    static boolean canPlaceHorizontal(int row, int col) {
        if (col+2<Board.columns && cells[row*Board.columns+col] != 0 && cells[row*Board.columns+col+1] != 0 && cells[row*Board.columns+col+2] != 0 &&
                cells[row * Board.columns + col] < 9 && cells[row * Board.columns + col + 1] < 9 && cells[row * Board.columns + col + 2] < 9 &&
                (row+1>=Board.rows || cells[(row+1) * Board.columns + col] <= 9 && cells[(row+1) * Board.columns + col+1] <= 9 && cells[(row+1) * Board.columns + col+2] <= 9)) {
            return true;
        }
        return false;
    }

    /**
     * Same test for a column running up from row to row-2, checking the squares to the right
     * instead of below; callers must pass row >= 2.
     */
    static boolean canPlaceVertical(int row, int col) {
        if (cells[row*Board.columns+col] != 0 && cells[(row-1)*Board.columns+col] != 0 && cells[(row-2)*Board.columns+col] != 0 &&
                cells[row * Board.columns + col] < 9 && cells[(row-1) * Board.columns + col] < 9 && cells[(row-2) * Board.columns + col] < 9 &&
                (col+1>=Board.columns || cells[row*Board.columns + col+1] <= 9 && cells[(row-1)*Board.columns + col+1] <= 9 && cells[(row-2)*Board.columns + col+1] <= 9)) {
            return true;
        }
        return false;
    }

    /**
     * No bounds checks here, so canPlaceVertical must accept the spot first.
     */
    static void fillVertical(int row, int col, int value) {
        cells[row*Board.columns+col]=value;
        cells[(row-1)*Board.columns+col]=value;
        cells[(row-2)*Board.columns+col]=value;
    }

    static void fillHorizontal(int row, int col, int value) {
        cells[row*Board.columns+col]=value;
        cells[row*Board.columns+col+1]=value;
        cells[row*Board.columns+col+2]=value;
    }

    /**
     * Makes up to 100 random tries at three-square lines. On a coin flip, each fitting spot
     * becomes either a 3/18 line (shipsCount) or a background line (counter). sqrs is 2..6 and
     * either count reaching it ends the loop, so with sqrs 3, three background lines finish it
     * even if no 3/18 line was placed.
     */
    static void placeShips() {

        int shipsCount = 0;
        int sqrs = randomInt(2,6);
        int counter = 0;
        int ts = 0;

        while (shipsCount < sqrs && counter < sqrs && ts < 100) {
            // ts rises before the skip below, so rejected spots still use up attempts.
            ts++;
            int row = randomInt(2,Board.rows-1);
            int col = randomInt(0, Board.columns-1);

            if (cells[row*Board.columns+col] == 3) {
                continue;
            }

            if (randomInt(0,1) == 0) {
                if (canPlaceHorizontal(row, col)) {
                    int backGroundValue = 13;

                    // Horizontal background lines take 12 below the middle row and 13 otherwise.
                    if (row > Board.rows / 2) {
                        backGroundValue = 12;
                    }

                    if (randomInt(0,1) == 0) {
                        int shipVal = 3;

                        if (randomInt(0,1) != 0) {
                            shipVal = 18;
                        }

                        fillHorizontal(row, col, shipVal);

                        shipsCount++;

                    } else {
                        fillHorizontal(row, col, backGroundValue);

                        anyPlaced = true;
                        counter++;
                    }
                }
            } else {
                if (canPlaceVertical(row, col )) {
                    int backGroundValue = 15;

                    // Vertical background lines take 14 right of the middle column and 15
                    // otherwise.
                    if (col > Board.columns / 2) {
                        backGroundValue = 14;
                    }

                    if (randomInt(0,1) == 0) {
                        int shipVal = 3;

                        if (randomInt(0,1) != 0) {
                            shipVal = 18;
                        }

                        fillVertical(row, col, shipVal);

                        shipsCount++;

                    } else {
                        fillVertical(row, col, backGroundValue);

                        anyPlaced = true;
                        counter++;
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when (row,col) lies inside a jittered ellipse around (ro,co). Each offset maps to
     * an even number that is 2 at the far negative limit, grows toward the centre and is folded
     * back past Board.columns or Board.rows. With all coefficients 1, r=10 and c=8 give 164, which
     * returns 1 when threshold plus the jitter is below 164.
     */
    static int inRange(int row, int col, int ro, int co) {
        if (Math.abs(row-ro) > Board.columns/2) return 0;
        if (Math.abs(col-co) > Board.rows/2) return 0;

        // A fresh jitter on every call makes the blob edge ragged.
        int tr = threshold+randomInt(0,49);

        int r = 2+2*(row-ro+Board.columns/2);
        int c = 2+2*(col-co+Board.rows/2);

        if (r>Board.columns) r = 2*Board.columns-r;
        if (c>Board.rows) c = 2*Board.rows-c;

        if (coefA*r*r+coefB*c*c>coefC*tr) return 1;
        else return 0;
    }

    /**
     * ORing inRange calls unions several blobs, and layout 5 turns the central blob into the only
     * empty area. Layouts 1 and 2 also empty the row equal to Board.columns/2, which splits their
     * two blobs.
     */
    static int cellScore(int row, int col) {
        switch (mode) {
            case 0: return inRange(row, col,Board.columns/2,Board.rows/2);
            case 1: if (row==Board.columns/2)return 0;
                return inRange(row, col,0,Board.rows/2) | inRange(row, col,Board.columns,Board.rows/2);
            case 2: if (row==Board.columns/2)return 0;
                return inRange(row, col,0,3*Board.rows/4) | inRange(row, col,Board.columns,3*Board.rows/4);
            case 3: return inRange(row, col, 1*Board.columns/4, 3*Board.rows/4);
            case 4: return inRange(row, col, Board.columns/2, 4*Board.rows/5) | inRange(row, col, Board.columns/2, 0);
            case 5: return 1-inRange(row, col, Board.columns/2, Board.rows/2);
            case 6: return inRange(row, col, p1Row, p1Col) | inRange(row, col, p2Row, p2Col) | inRange(row, col, p3Row, p3Col);
        }
        return 0;
    }

    /**
     * Empty squares never qualify. Only clues within two steps straight left, right, up or down
     * count; diagonals are ignored.
     */
    static boolean isIsolated(int row, int col) {

        if (cells[row*Board.columns+col] == 0) return false;
        if (col+1<Board.columns && cells[row*Board.columns+col+1] == 9) return false;
        if (col+2<Board.columns && cells[row*Board.columns+col+2] == 9) return false;
        if (col-2>=0 && cells[row*Board.columns+col-2] == 9) return false;
        if (col-1>=0 && cells[row*Board.columns+col-1] == 9) return false;
        if (row+1<Board.rows && cells[(row+1)*Board.columns+col] == 9) return false;
        if (row+2<Board.rows && cells[(row+2)*Board.columns+col] == 9) return false;
        if (row-2>=0 && cells[(row-2)*Board.columns+col] == 9) return false;
        if (row-1>=0 && cells[(row-1)*Board.columns+col] == 9) return false;

        return true;
    }



    /**
     * Places 15..22 clues. From a random index it scans down to the nearest occupied, non-clue,
     * isolated square, and if none is found it scans up from the start. If both scans fail, the
     * method returns early with fewer clues.
     */
    static void placeClues() {

        int cluesCount = randomInt(0, 7) + 15;
        int boatsCount = 0;
        int placed = 0;
        while (placed < cluesCount) {
            int i = randomInt(0, 241);
            int j = i;
            while (i>=0 && (cells[i]==9 || cells[i]==0 || !isIsolated(i / Board.columns, i - i / Board.columns * Board.columns))) i--;
            if (i<0) {
                i=j;
                while (i<242 && (cells[i]==9 || cells[i]==0 || !isIsolated(i / Board.columns, i - i / Board.columns * Board.columns))) i++;
                if (i>=242) return;
            }
            placed++;
            int weight;
            // boatsCount is checked before it rises, so once four clues have value 20 that value
            // is redrawn; at most four clues get type 21.
            while (true) {
                weight = pickWeighted();
                if (weight != 20 || boatsCount <= 3) break;
            }
            if (weight == 20) boatsCount++;
            cells[i]=9;
            tileTypes[i]=weight+1;
        }
    }

    /**
     * The range includes both ends, so (2,6) yields one of five values.
     */
    static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Walks cumulative ranges: r=30 passes [0,2) through [18,22) and lands in [22,47), returning
     * 5. Every r in 0..100 hits a pair, so -1 is not reached with this table.
     */
    static int pickWeighted() {
        int r = randomInt(0, 100);
        int sum = 0;
        for (int i = 0; i < weightTable.length; i++) {
            if (r>=sum && r < sum + weightTable[i][1]) return weightTable[i][0];
            sum+=weightTable[i][1];
        }
        return -1;
    }

    /**
     * Only direct neighbours that are still ground (1) take the value.
     */
    static void fillAround(int row, int col, int value) {
        cells[row*Board.columns+col] = value;
        if (row-1>=0 && cells[(row-1)*Board.columns+col] == 1) cells[(row-1)*Board.columns+col] = value;
        if (row+1<Board.rows && cells[(row+1)*Board.columns+col] == 1) cells[(row+1)*Board.columns+col] = value;
        if (col-1>=0 && cells[row*Board.columns+col-1] == 1) cells[row*Board.columns+col-1] = value;
        if (col+1<Board.columns && cells[row*Board.columns+col+1] == 1) cells[row*Board.columns+col+1] = value;
    }

    /**
     * Covers the square, the one above and the two diagonally below; left, right and straight
     * below are left unchanged.
     */
    static void fillAroundDiagonal(int row, int col, int value) {
        cells[row*Board.columns+col] = value;
        if (row-1>=0 && cells[(row-1)*Board.columns+col] == 1) cells[(row-1)*Board.columns+col] = value;
        if (row+1<Board.rows) {
            if (col - 1 >= 0 && cells[(row + 1) * Board.columns + col - 1] == 1)
                cells[(row + 1) * Board.columns + col - 1] = value;
            if (col + 1 < Board.columns && cells[(row + 1) * Board.columns + col + 1] == 1)
                cells[(row + 1) * Board.columns + col + 1] = value;
        }
    }

    /**
     * Scans in row-major order and stamps a pattern on each ground square with chance 1/4.
     * Converted neighbours are no longer 1, so the scan never picks them later.
     */
    static void spreadTiles() {
        for (int row=0;row<Board.rows;row++) {
            for (int col=0;col<Board.columns;col++) {
                if (randomInt(0,3)==0&&cells[row*Board.columns+col] == 1) {
                    int type = spreadValues[randomInt(0,spreadValues.length-1)];
                    if (randomInt(0,1)==0) {
                        fillAroundDiagonal(row, col, type);
                    } else {
                        fillAround(row, col, type);
                    }
                }
            }
        }
    }

    /**
     * Rows with no occupied square are left unchanged.
     */
    static void markEdges() {
        for (int row=0;row<Board.rows;row++) {
            for (int col=Board.columns-1;col>=0;col--) {
                if (cells[row*Board.columns+col]!=0) {
                    cells[row*Board.columns+col]=2;
                    tileTypes[row*Board.columns+col]=0;
                    break;
                }
            }
        }
    }


    static void generate() {
        // Two calls within the same millisecond produce the same board.
        random.setSeed(System.currentTimeMillis());
        anyPlaced = false;
        mode = randomInt(0,6);

        switch (mode) {
            case 0:
                coefA = 1;
                coefB = 1;
                coefC = 1;

                threshold = randomInt(80, 134);
                break;
            // Redraws until every pairwise squared distance lies strictly between 2/5 and 3/5 of
            // size squared. For example, size 14 requires each squared distance to be between 78
            // and 117.
            case 6:
                coefA = 1;
                coefB = 1;
                coefC = 1;
                threshold = randomInt(100, 119);
                boolean pointsOk=false;
                while (!pointsOk) {
                    p1Row = randomInt(0, Board.columns-1);
                    p1Col = randomInt(0, Board.rows-1);
                    p2Row = randomInt(0, Board.columns-1);
                    p2Col = randomInt(0, Board.rows-1);
                    p3Row = randomInt(0, Board.columns-1);
                    p3Col = randomInt(0, Board.rows-1);
                    int size = (Board.columns+Board.rows)>>1;
                    int fl = 3*size*size/5;
                    int gl = 2*size*size/5;
                    int d1 = (p2Row - p1Row) * (p2Row - p1Row)+(p2Col - p1Col) * (p2Col - p1Col);
                    int d2 = (p3Row - p1Row) * (p3Row - p1Row)+(p3Col - p1Col) * (p3Col - p1Col);
                    int d3 = (p3Row - p2Row) * (p3Row - p2Row)+(p3Col - p2Col) * (p3Col - p2Col);
                    if (d1 > gl && d2 > gl && d3 > gl && d1 < fl && d2 < fl && d3 < fl) pointsOk = true;
                }
                break;
            case 1:
                coefA = 3;
                coefB = 2;
                coefC = 2;
                threshold = randomInt(85, 134);
                break;
            case 2:
                coefA = 3;
                coefB = 2;
                coefC = 2;
                threshold = randomInt(65, 134);
                break;
            case 3:
                coefA = 3;
                coefB = 2;
                coefC = 2;

                threshold = randomInt(55, 109);
                break;
            case 4:
                coefA = 1;
                coefB = 1;
                coefC = 1;
                threshold = randomInt(65, 114);
                break;
            case 5:
                coefA = 1;
                coefB = 1;
                coefC = 1;

                threshold = randomInt(95, 149);
                break;
        }
        // Every board square is rescored and its type cleared before the later steps read them.
        for (int i=0;i<Board.rows;i++) {
            for (int j=0;j<Board.columns;j++) {
                cells[i*Board.columns+j]=cellScore(i,j);
                tileTypes[i*Board.columns+j]=0;
            }
        }

        // randomInt(0,9) > 4 holds for 5 of its 10 values, so these layouts get edges half the
        // time.
        if ((mode == 2 || mode==3 || mode==5) && randomInt(0,9)>4) markEdges();

        placeClues();

        spreadTiles();

        placeShips();

        // The first probe is column 6 of row 2; later probes are random indexes across all 242
        // entries.
        int i = 2*Board.columns+6;
        // mode is reused here as the attempt counter
        mode = 0;
        while (!anyPlaced // no directional tile was placed yet
                && mode < 0xFE) { // bounded number of attempts
            if (cells[i] == 1) { // the probed cell is plain ground
                cells[i]=9;
                // The type is 8 or 13, matching table values 7 or 12 plus one.
                tileTypes[i]=1 + (randomInt(0,1)==0 ? 7 : 12);
                anyPlaced = true;
            }
            i = randomInt(0, 241);
            // After generate returns, mode holds this count rather than a layout.
            mode++;
        }
    }
}
