/*
 * Matches records whose first two bytes, decoded with the default charset, equal the prefix.
 */
import javax.microedition.rms.RecordFilter;

public class RecordNameFilter implements RecordFilter {
	private String prefix;

	public RecordNameFilter (String prefix) {
		this.prefix = prefix;
	}

	public boolean matches (byte []element) {
		return (new String (element, 0, 2)).equals (prefix);
	}
}
