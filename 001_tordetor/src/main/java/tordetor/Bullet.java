/*
 * Shots of three kinds. Kind 0 has dy -6, at most 3 may be alive, and it ends on its first enemy
 * or tile hit; kind 1 has dy -3, only one at a time, and passes through what it hits until it
 * leaves the top; kind 2 does not move or draw and damages a 3x3 block of cells over 36 updates.
 * The static counters rise in fire and fall in update when a bullet finishes, so if the shots list
 * is emptied elsewhere without resetCounts, the limits stay used up.
 */
package tordetor;

import game.Grid;
import game.GobBatch;
import game.SpriteSet;

import java.util.Vector;

final class Bullet
        extends Sprite {
    static SpriteSet frames;
    private static int playerBullets;
    private static int shieldBullets;
    private int kind;
    private int step;

    private Bullet(int x, int y, int kind, int dy) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.dx = 0;
        this.dy = dy;
        this.loadFrame();
    }

    public static void resetCounts() {
        playerBullets = 0;
        shieldBullets = 0;
    }

    public static void fire(int x, int y, int kind) {
        if (kind == 0) {
            if (playerBullets < 3) {
                ++playerBullets;
                GameScreen.shots.addElement(new Bullet(x, y, kind, -6));
            }
        } else if (kind == 1) {
            if (shieldBullets < 1) {
                ++shieldBullets;
                GameScreen.shots.addElement(new Bullet(x, y, kind, -3));
            }
        } else if (kind == 2) {
            // Area blasts are neither counted nor limited.
            Bullet bullet = new Bullet(x, y, kind, 0);
            GameScreen.shots.addElement(bullet);
        }
    }

    private void loadFrame() {
        // Frames 54, 55 and 56 belong to kinds 0, 1 and 2.
        this.sprite = frames.get(54 + this.kind);
        this.updateBounds();
    }

    private boolean tryDamage(int x, int y) {
        Grid map = GameScreen.tileMap;
        boolean playerOwned = this.kind == 0;
        // The pixel position becomes a cell by dividing by the cell size; the row comes before the
        // column in Ball2.hitTile's arguments.
        boolean hit = Ball2.hitTile(this, y / map.getCellHeight(), x / map.getCellWidth(), playerOwned);
        if (hit) {
            Ball2.showEffect(x, y, 0);
        }
        return hit;
    }

    private boolean checkHits() {
        if (this.kind == 2) {
            return false;
        }
        Vector enemies = GameScreen.enemies;
        // Walking backwards keeps the remaining indexes valid when an enemy is removed. Kind 0
        // stops at the first enemy it overlaps; kind 1 goes on and can hit several in one update.
        for (int idx = enemies.size() - 1; idx >= 0; --idx) {
            Enemy enemy = (Enemy) enemies.elementAt(idx);
            if (!this.sprite.hitsFrame(this.x, this.y, 0, enemy.sprite, enemy.x, enemy.y, 0)) continue;
            if (enemy.onCollide(this)) {
                enemies.removeElementAt(idx);
            }
            if (this.kind != 0) continue;
            return true;
        }
        return false;
    }

    private boolean updateState() {
        if (this.kind == 2) {
            // area blast: hits a 3x3 block of cells, one every 4 steps
            ++this.step;
            if (this.step % 4 == 0) {
                // Step 4 is slot 0, the top-left cell; each later slot moves one cell right and
                // wraps after three, e.g. step 20 is slot 4, row 1 column 1, and step 36 is slot
                // 8, the bottom-right cell, which ends the blast.
                int slot = this.step / 4 - 1;
                Grid map = GameScreen.tileMap;
                int row = slot / 3;
                int col = slot % 3;
                int px = this.x + col * map.getCellWidth();
                int py = this.y + row * map.getCellHeight();
                if (!this.tryDamage(px, py)) {
                    // A missed cell still gets the effect, so every cell of the blast shows one.
                    Ball2.showEffect(px, py, 0);
                }
                if (this.step == 36) {
                    return true;
                }
            }
            return false;
        }
        // A shot is done once its top edge is more than 16 pixels above the screen.
        if (this.top < -16) {
            return true;
        }
        if (this.checkHits()) {
            return true;
        }
        if (this.tryDamage(this.x, this.y) && this.kind == 0) {
            return true;
        }
        return false;
    }

    public void draw(GobBatch batch) {
        if (this.kind != 2) {
            super.draw(batch);
        }
    }

    public boolean update() {
        this.move();
        this.loadFrame();
        boolean done = this.updateState();
        // Releasing the slot here is what lets fire create a new bullet of that kind.
        if (done) {
            if (this.kind == 0) {
                --playerBullets;
            } else if (this.kind == 1) {
                --shieldBullets;
            }
        }
        return done;
    }
}
