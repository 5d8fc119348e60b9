/**
 * Holds the data for all the levels.
 */
public class Levels {

    // Stores the text info for each level in the following order:
    //
    // 1-Menu Title;
    // 2-Note; and
    // 3-Goal Message 
    private static String[][] levelTexts = new String[][]{
        {
            "Spider Hider", 
            "",             
            "Put Them Down The Hole!"
        },        
        {
            "Spider Herder", 
            "",              
            "Keep Them Off The Edge!" 
        },       
        {
            "Spider Feeder", 
            "", 
            "Feed Them Spiders!" 
        },       
        {
            "Spider Remover", 
            "", 
            "Push Them Off The Edge!" 
        },       
        {
            "Spider Pusher", 
            "", 
            "Keep The Button On!" 
        }
    };

    // Stores the game state attributes for each level
    private static int[][] levelParams = new int[][]{
        //       index,seq,dlay,spidrs,push,tap
        {         0,  0,  0,50,25,50},        
        {         1,  1,  0,1,25,50},        
        {         2,  2,  0,3,25,50},        
        {         3,  3, 60,3,25,10},        
        {         4,  4,  0,2,25,50},
    };

    // Stores the settings for each level
    // 1-Frame Pause;
    // 2-Lap Time;
    // 3-/4-Min/Max Step
    private static int[][] levelTimings = new int[][]{
        //       pause,lap,mStep, MStep
        {        775,60000,   1,    1},
        {        775,30000, 917, 1000},
        {        700,20000,  18,   17},
        {        421,20000,  10,    9},
        {        775,30000,   1,    1},
    };
        
    // Stores the order value of each level
    private static int[] levelOrder = new int[]{
        
        1, 
        5,
        4,
        2,
        3,
    };

    /**
     * All these tables are read in parallel: row i of each becomes level i. Every table needs at
     * least as many rows as levelTexts.
     */
    private static int[][] highScores = new int[][]{
        null,
        null,
        null,
        null,
        null,
    };

    private static int[][] levelRecords = new int[][]{
        null,
        null,
        null,
        null,
        null, 
    };

    private static int[] levelFirst = new int[]{
        -1, 
         0, 
        -1, 
         0,
        -1, 
    };
    private static int[] levelLast = new int[]{
        -1, 
         0, 
        -1, 
         0,
        -1, 
    };

    /**
     * The unlocked flag also sets the ranking order in ScoreStore.recordScore. True ranks larger
     * scores first; false ranks smaller scores first.
     */
    private static boolean[] levelUnlocked = new boolean[]{
        false,
        true,
        true,
        true,
        true,
    };

    // Builds the data of all the levels
    public static LevelData[] loadLevels() {
        LevelData[] data = new LevelData[levelTexts.length];
        for (int i = 0; i < levelTexts.length; i++) {
            // The first column of levelParams becomes LevelData.index. ScoreStore uses it as the
            // row of its 5 by 5 table, so it must stay within 0 to 4. Rows are passed by
            // reference.
            data[i] = new LevelData(
                levelTexts[i],
                levelParams[i], 
                levelTimings[i], 
                levelOrder[i],
                highScores[i],
                levelRecords[i],
                levelFirst[i],
                levelLast[i],
                levelUnlocked[i]);
        }
        // This is only a request to the VM; the data is returned either way.
        System.gc();
        return data;
    }
}
