/**
 * Contains all the needed properties and game settings for each game levels.
 */
public class LevelData {

    public String title;
    public String note;
    public String instruction;
    /**
     * Row of this level in ScoreStore's 5-by-5 score table; getEntry, placeEntry and LevelMenu use
     * it directly as an array index, so it must be 0 to 4.
     */
    public int index;
    public int sequence;
    public int startDelay;
    public int maxSpiders;
    public int pushForce;
    public int tapForce;
    public int framePause;
    public int lapTime;
    public int minStep;
    public int maxStep;
    public int order;
    public int[] highScores;
    public int[] records;
    public int firstIndex;
    public int lastIndex;
    /**
     * ScoreStore.recordScore reads this as the ranking direction: true puts larger score values
     * first, false puts smaller ones first.
     */
    public boolean unlocked;

    /**
     * Reads fixed positions, so strings needs at least 3 items, integers1 at least 6 and integers2
     * at least 4; the two int arrays are kept by reference.
     */
    public LevelData(String[] strings, int[] integers1, int[] integers2, int order, int[] highScores, int[] records, int firstIndex, int lastIndex, boolean unlocked) {
        this.title = strings[0];
        this.note = strings[1];
        this.instruction = strings[2];
        this.index = integers1[0];
        this.sequence = integers1[1];
        this.startDelay = integers1[2];
        this.maxSpiders = integers1[3];
        this.pushForce = integers1[4];
        this.tapForce = integers1[5];
        this.framePause = integers2[0];
        this.lapTime = integers2[1];
        this.minStep = integers2[2];
        this.maxStep = integers2[3];
        this.order = order;
        this.highScores = highScores;
        this.records = records;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
            this.unlocked = unlocked;
    }

}
