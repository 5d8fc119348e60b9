/**
 * Holds one high-score row as strings plus a level and rank. getScore parses value as a long and
 * yields 0 when it is null or not numeric.
 */
public class ScoreEntry {
	public String name;
	public String value;
	public String extra;
	public int level;
	public int rank;

	public ScoreEntry (String name, String value, String extra) {
		this.name = name;
		this.value = value;
		this.extra = extra;
	}
	
	public ScoreEntry (String name, String value, String extra, int level, int rank) {
		this.name = name;
		this.value = value;
		this.extra = extra;
		this.level = level;
		this.rank = rank;
	}

	public long getScore () {
		try {
			return Long.parseLong (value);
		} catch (Exception ex) {
			return 0;
		}
	}
}
