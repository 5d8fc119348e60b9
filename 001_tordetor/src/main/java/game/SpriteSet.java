/*
 * Holds an indexed set of tiles; the package constructor builds count tiles from one byte array at
 * offsets 10 bytes apart, all sharing one image.
 */
package game;

import javax.microedition.lcdui.Image;

public final class SpriteSet {
    private Tile[] items;

    public SpriteSet(Tile[] items) {
        this.items = items;
    }

    SpriteSet(int count, byte[] data, int offset, Image image) {
        items = new Tile[count];
        for (int k = 0; k < count; ++k) {
            items[k] = new Tile(data, offset, image);
            offset += 10;
        }
    }

    public Tile get(int index) {
        return items[index];
    }
}
