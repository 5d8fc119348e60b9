/*
 * Keeps a 5-by-5 in-memory table of ScoreEntry objects, by level and rank, mirrored in the
 * HighScores record store, plus a Settings store of name-and-value records. The constructor opens
 * or creates both stores, seeds defaults when a store is empty and then fills the table through
 * loadScores. recordScore, placeEntry and clearScores change only memory; nothing reaches storage
 * until saveScores, so it must run before close. Storage errors are caught and ignored.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Utility class for loading and saving the high score entries and settings.
 */
public class ScoreStore  {

    private RecordStore highScoreStore = null;
    private RecordStore settingsStore = null;
    /**
     * Indexed [level][rank - 1]; slots may be null after clearScores, which getEntry covers.
     */
    private ScoreEntry[][] scores = new ScoreEntry[5][5];

    public ScoreStore() {
        try {
            highScoreStore = RecordStore.openRecordStore("HighScores", true);
        } catch (Exception re) {
        }

        try {
            settingsStore = RecordStore.openRecordStore("Settings", true);
        } catch (Exception re) {
        }
        try {
            // If opening failed, highScoreStore is null and the exception is caught here, leaving
            // defaults unwritten.
            if (highScoreStore.getNumRecords() == 0) {
                writeDefaultScores();
            }
        } catch (Exception re) {
        }

        try {
            if (settingsStore.getNumRecords() == 0) {
                writeDefaultSettings();
            }
        } catch (Exception re) {
        }
        loadScores();
    }

    public void close() {
        try {
            highScoreStore.closeRecordStore();
        } catch (Exception re) {
        }
        try {
            settingsStore.closeRecordStore();
        } catch (Exception re) {
        }
    }

    private void writeDefaultScores() {
        for (int i = 0; i < 5; i++) {
            String levelScores = "";
            for (int j = 1; j <= 5; j++) {
                // One record per level holds five entries of the form
                // &E<rank>L<level>~name~value~extra; here all fields are empty, as in &E1L0~~~.
                levelScores = levelScores + "&" + "E" + String.valueOf(j) + "L" + String.valueOf(i) + "~" + "" + "~" + "" + "~" + "";
            }
            byte[] data = levelScores.getBytes();
            try {
                highScoreStore.addRecord(data, 0, data.length);
            } catch (Exception re) {
            }
        }
    }

    public void saveScores() {
        RecordEnumeration re = null;
        try {
            re = highScoreStore.enumerateRecords(null, null, false);
        } catch (Exception e) {
        }
        // Records are overwritten in enumeration order, which need not be level order; loading
        // still works because each entry carries its own E and L tags.
        for (int i = 0; i < 5; i++) {
            String levelScores = "";
            for (int j = 1; j <= 5; j++) {
                ScoreEntry entry = getEntry(i, j);
                levelScores = levelScores + "&" + "E" + String.valueOf(j) + "L" + String.valueOf(i) + "~" + entry.name + "~" + entry.value + "~" + entry.extra;
            }
            byte[] data = levelScores.getBytes();
            if (re.hasNextElement()) {
                try {
                    highScoreStore.setRecord(re.nextRecordId(), data, 0, data.length);
                } catch (Exception re2) {
                }
            } else {
                try {
                    highScoreStore.addRecord(data, 0, data.length);
                } catch (Exception re2) {
                }
            }
        }
        re.destroy();
    }

    public void clearScores() {
        for (int i = 0; i < scores.length; i++) {
            for (int j = 0; j < scores[i].length; j++) {
                scores[i][j] = null;
            }
        }
    }

    public void loadScores() {
        for (int n = 0; n < 5; n++) {
            for (int m = 1; m <= 5; m++) {
                // Blank entries first, so any slot absent from storage reads as empty.
                scores[n][m - 1] = new ScoreEntry("", "", "", n, m);
            }
        }
        try {
            RecordEnumeration re = highScoreStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] record = re.nextRecord();
                String scoreRecords = new String(record, 0, record.length);
                int start, end;
                end = scoreRecords.indexOf("&", 0);
                while (end != -1) {
                    start = end + 1;

                    // Searching from start + 1 is enough because each entry begins with E, never
                    // with &.
                    end = scoreRecords.indexOf("&", start + 1);
                    String entryTxt = "";
                    if (end != -1) {
                        entryTxt = scoreRecords.substring(start, end);
                    } else {
                        entryTxt = scoreRecords.substring(start);
                    }
                    // A malformed entry throws to the outer catch and ends the load; slots filled
                    // so far keep their values.
                    ScoreEntry entry = parseEntry(entryTxt);
                    storeEntry(entry);
                }
            }
            re.destroy();
        } catch (Exception re) {
        }
    }

    public void storeEntry(ScoreEntry entry) {
        scores[entry.level][entry.rank - 1] = entry;
    }

    public ScoreEntry parseEntry(String entry) {
        // Rank and level are single characters at positions 1 and 3, so only one-digit values
        // parse. E.g. E3L2~Ann~4200~x gives rank 3, level 2, name Ann, value 4200, extra x; a ~
        // inside a field would shift the split.
        int rank = Integer.parseInt(entry.substring(1, 2));
        int level = Integer.parseInt(entry.substring(3, 4));
        ScoreEntry result = new ScoreEntry("", "", "", level, rank);
        int startIndex = entry.indexOf("~") + 1;
        int startIndex2 = entry.indexOf("~", startIndex) + 1;
        int startIndex3 = entry.indexOf("~", startIndex2) + 1;
        result.name = entry.substring(startIndex, startIndex2 - 1);
        result.value = entry.substring(startIndex2, startIndex3 - 1);
        result.extra = entry.substring(startIndex3);

        return result;

    }

    public void recordScore(NameEntryScreen result) {
        LevelData level = result.getSource();
        String name = result.getName();
        long score = result.getElapsedTime();
        String scoreText = result.getScoreText();
        ScoreEntry[] candidates = new ScoreEntry[6];
        for (int i = 1; i <= 5; i++) {
            candidates[i] = getEntry(level.index, i);
        }
        candidates[0] = new ScoreEntry(name, String.valueOf(score), scoreText);
        // candidates[0] starts as the new entry; whenever the new score does not beat
        // candidates[i], the two swap and the new entry drops one place, while blank slots are
        // skipped. E.g. unlocked with 90, 70, blank: new 80 swaps past 90 but not 70, giving 90,
        // 80, 70.
        for (int i = 1; i <= 5; i++) {
            if (!candidates[i].value.equals("")) {
                if (score <= candidates[i].getScore() && level.unlocked == true
                        || score >= candidates[i].getScore() && level.unlocked == false) {
                    ScoreEntry tmp = candidates[i];
                    candidates[i] = candidates[i - 1];
                    candidates[i - 1] = tmp;
                }
            }

        }

        // Only five are kept, so candidates[5] falls off; ties place the new entry below the old
        // one.
        for (int i = 0; i < 5; i++) {
            placeEntry(level.index, i + 1, candidates[i]);
        }
    }

    public void placeEntry(int level, int rank, ScoreEntry e) {
        // Overwrites the entry's own level and rank to match the slot it fills.
        e.level = level;
        e.rank = rank;
        scores[level][rank - 1] = e;

    }

    public ScoreEntry getEntry(int level, int rank) {
        ScoreEntry result = scores[level][rank - 1];
        if (result != null) {
            return result;

        } else {
            // This blank is not stored, so changes to it do not persist.
            return new ScoreEntry("", "", "");
        }
    }

    private void writeDefaultSettings() {
        
        String settingsStr = "MS" + 1500;
        byte[] data = settingsStr.getBytes();
        try {
            settingsStore.addRecord(data, 0, data.length);
        } catch (Exception re) {
        }
    }

    public void saveSetting(String setting, String option) {
        try {
            RecordEnumeration re = settingsStore.enumerateRecords(new RecordNameFilter(setting), null, false);
            byte[] data = setting.concat(option).getBytes();
            if (re.hasNextElement()) {
                try {
                    settingsStore.setRecord(re.nextRecordId(), data, 0, data.length);
                } catch (Exception re2) {
                }
            } else {
                try {
                    settingsStore.addRecord(data, 0, data.length);
                } catch (Exception re2) {
                }
            }
            re.destroy();
        } catch (Exception e) {
        }
    }

    public String loadSetting(String setting) {
        try {
            RecordEnumeration re = settingsStore.enumerateRecords(new RecordNameFilter(setting), null, false);
            if (!re.hasNextElement()) {
                re.destroy();
                return null;
            } else {
                byte[] record = re.nextRecord();
                re.destroy();
                // Skips two bytes, so setting names are expected to be two characters: MS1500
                // yields 1500. Returns null when nothing matches or on error.
                return new String(record, 2, record.length - 2);
            }
        } catch (Exception re) {
        }
        return null;
    }

}
