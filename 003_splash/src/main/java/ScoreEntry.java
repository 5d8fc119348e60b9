public class ScoreEntry {
	public String name;
	public String value;
	public String extra;
	public int intA;
	public int intB;

	public ScoreEntry (String a, String b, String c) {
		name = a;
		value = b;
		extra = c;
	}
	
	public ScoreEntry (String a, String b, String c, int d, int e) {
		name = a;
		value = b;
		extra = c;
		intA = d;
		intB = e;
	}

	public long getScore () {
		try {
			return Long.parseLong (value);
		} catch (Exception ex) {
			return 0;
		}
	}
}
