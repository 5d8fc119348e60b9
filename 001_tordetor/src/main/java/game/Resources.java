/*
 * Loads bundled jar resources: a string table that is cached on first use, sprite sets whose tile
 * records and PNG image share one file, and Nokia tone sounds. Binary files are read whole into
 * memory, and their counts and lengths are big-endian.
 */
package game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Resources {
	
	private static String[] strings;
	
	private Resources() {
	}
	
	public static InputStream open(String name) {
		return Resources.class.getResourceAsStream(name);
	}
	
	private static byte[] read(String name) {
		try {
			InputStream in = open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// At end of stream, read returns -1, which ends the loop.
			for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// This throws only on an IOException. For a missing resource, getResourceAsStream
			// gives null, so in.read throws NullPointerException instead.
			throw new RuntimeException(name);
		}
	}
	
	// "/strings.bin": int count, then count UTF strings
	public static String getString(int index) {
		if (strings == null) {
			try {
				DataInputStream in = new DataInputStream(open("/strings.bin"));
				String[] table = new String[in.readInt()];
				for (int i = 0; i < table.length; i++) {
					table[i] = in.readUTF();
				}
				in.close();
				// The table is assigned only after every string is read, so a failed load leaves
				// strings null and the next call tries again.
				strings = table;
			} catch (IOException e) {
				throw new RuntimeException("/strings.bin");
			}
		}
		return strings[index];
	}
	
	// u16 count, count 10-byte tile records, then the PNG image they are cut from
	public static SpriteSet loadSpriteSet(String name) {
		byte[] data = read(name);
		int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
		// For example, a count of 3 puts the image at byte 2 + 3 * 10 = 32.
		int imageOffset = 2 + count * 10;
		Image image = Image.createImage(data, imageOffset, data.length - imageOffset);
		return new SpriteSet(count, data, 2, image);
	}
	
	// u8 count, then for each sound: u16 length and that many bytes of a Nokia tone (FORMAT_TONE)
	public static Sound[] loadSounds(String name) {
		byte[] data = read(name);
		Sound[] sounds = new Sound[data[0] & 0xFF];
		int offset = 1;
		for (int i = 0; i < sounds.length; i++) {
			// For example, the bytes 0x01 0x2C give a length of 300.
			int length = (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
			byte[] tone = new byte[length];
			System.arraycopy(data, offset + 2, tone, 0, length);
			sounds[i] = new Sound(tone, Sound.FORMAT_TONE);
			offset += 2 + length;
		}
		return sounds;
	}
}
