/*
 * Runs the player sprite each tick and draws it with its shots. update reads a key bitmask, fires
 * the weapon chosen by mode, walks or climbs, applies gravity with landing on wall tops, platforms
 * and the floor at 30720 (120 px), then advances each live projectile and the firecracker slots.
 * draw renders strings, arrow heads, the yo-yo, firecrackers, the shadow and the sprite. Positions
 * are fixed point with 8 fractional bits, so >> 8 gives pixels. The frameTimer, cycleIndex and
 * cooldown fields drive all frame changes, and burst firecracker fragments are moved inside
 * drawEffects, once per draw call.
 */
import javax.microedition.lcdui.Graphics;

// The player-controlled character: walks left and right, climbs ladders,
// and fires one of several weapons (string shot, walker, yo-yo hook, firecracker).
// Handles input-driven movement, gravity, collisions and the hero's projectiles.
public class Hero extends AnimatedSprite {
    private GameScreen game;

    // Animation frame index sets
    public static final int[] rightFrames = new int[]{2, 3, 4, 5};
    public static final int[] leftFrames = new int[]{6, 7, 8, 9};
    public static final int[] ladderFrames = new int[]{12, 13};

    /**
     * State 4 serves both descending and standing, so the descent animation treats arriving from
     * idle as the same state; the value is only compared to decide whether a frame change may wait
     * for frameTimer.
     */
    private int state;         // Current movement state (1=left, 2=right, 3=climbing up, 4=climbing down or idle)
    /**
     * Shared by the left, right and ladder frame lists, so a switch keeps the old index until it
     * wraps; e.g. index 3 from walking becomes 4 on the first ladder step, which is at least 2 and
     * so resets to 0.
     */
    private int cycleIndex;    // Sub-index of last left/right/climb-frame read

    // Various animation/state timers
    private int cooldown;
    /**
     * Ticks left on the current walk or climb frame: 3 after each frame change, and 0 when idle so
     * the next step changes frame at once.
     */
    private int frameTimer;

    /**
     * Index of the first int of a triple in game.platforms, read as platforms[grabbedIndex + 1]
     * for its y; while it is not -1, gravity and walking are off.
     */
    private int grabbedIndex; // Index of the grabbed ladder (or -1 if not grabbing anything)

    // Projectiles (two string shots, walker, hook)
    public Projectile bulletLeft;
    public Projectile bulletRight;
    public Projectile walker;
    public Projectile hook; // yo-yo
    /**
     * Set by fireEffect and cleared by drawEffects only when every slot is free; it gates both
     * updateEffects and drawEffects.
     */
    private boolean effectsActive;

    // Attack/weapon mode: 0=string, 1=dual string, 2=walker, 3=hook, 4=firecracker
    public int mode;

    private int animPhase;
    /**
     * Indexes into arrowImages, stepped once per update while a string is stuck.
     */
    private static final int[] bulletFrames = new int[]{0, 1, 0, 2}; // for bullet animation sequencing

    /**
     * Fifteen slots of [x, y, phase, fall speed]: phase -1 is free, 0 is rising, and 1 to 10 is
     * the burst spread in pixels; a slot is freed once the spread passes 10.
     */
    private int[] effects = new int[60]; // Positions/states of firecrackers, 4 ints per slot
    /**
     * In game.state 7 it counts items caught in one throw to multiply their score; otherwise it
     * pauses hook hit checks for 5 ticks after a hit.
     */
    private int comboCount; // Score combo multiplier (hook)
    /**
     * Incremented on every update and set back to 0 only by a walk step or a ladder frame change.
     */
    public int idleTicks;
    /**
     * Value 30 is a held shield state that update never counts down; other positive values drop by
     * one per tick, and values above 5 make the sprite blink.
     */
    public int flashTimer;

    /**
     * speedY is the per-tick horizontal step in fixed point and, doubled, the yo-yo return speed.
     * The margins are used when snapping against walls: 768 is 3 px and 1280 is 5 px.
     */
    public Hero(GameScreen game, ImageTile[] frames, int speedY) {
        super(frames);
        bulletLeft = new Projectile();
        bulletRight = new Projectile();
        walker = new Projectile();
        hook = new Projectile();

        // Initialize movement:
        this.speedY = speedY;
        marginBottom = 768;
        marginRight = 1280;
        marginLeft = 1280;
        this.game = game;
    }

    @Override
    public void reset() {
        super.reset();
        // Every int is set to -1 so each slot's phase reads free, which is what fireEffect looks
        // for.
        int count = effects.length;
        while (count-- != 0) effects[count] = -1; // Blank effect slots
        offsetY = -pixelHeight;
        // lastY is the vertical speed; 0 means not falling, which the climb keys require.
        lastY = 0;
        grabbedIndex = -1;
        cooldown = 0;
        frameTimer = 0;
        idleTicks = 0;
        flashTimer = 0;
        bulletLeft.active = false;
        bulletRight.active = false;
        walker.active = false;
        hook.active = false;
        effectsActive = false;
        mode = 0;
        frameIndex = 0;
    }

    @Override
    public void draw(Graphics g, int cameraX, int cameraY) {
        // Render bullets, walker, hook, and effects, alongside the hero and its elements.
        if (bulletLeft.active) {
            drawBullet(g, cameraX, cameraY, 13, bulletLeft);
            // Arrow head is drawn 3 px left of the string's x, at the tip's y.
            game.arrowImages[bulletFrames[bulletLeft.frame]].drawIfVisible(g, (bulletLeft.x >> 8) + cameraX - 3, (bulletLeft.y >> 8) + cameraY);
        }
        if (bulletRight.active) {
            drawBullet(g, cameraX, cameraY, 13, bulletRight);
            game.arrowImages[bulletFrames[bulletRight.frame]].drawIfVisible(g, (bulletRight.x >> 8) + cameraX - 3, (bulletRight.y >> 8) + cameraY);
        }
        if (walker.active) {
            // A stuck walker's string is drawn 2 px further right.
            drawBullet(g, cameraX + (walker.grounded ? 2 : 0), cameraY, 16, walker);
            // Frame -1 is the blink-off phase set by updateWalker during its last 8 ticks.
            if (walker.frame != -1) {
                game.plungerImages[walker.frame].drawIfVisible(g, (walker.x >> 8) + cameraX - 4, (walker.y >> 8) + cameraY);
            }
        }
        if (hook.active) {
            drawHook(g, cameraX, cameraY);
        }
        if (effectsActive) {
            drawEffects(g, cameraX, cameraY);
        }
        // Draw hero shadow & sprite (with shield if flashing)
        game.largeShadowImage.drawClipped(g, (worldX + this.offsetX >> 8) + cameraX, 120 + cameraY - 2);

        // With flashTimer from 6 to 29 or above 30, the sprite is skipped on frames where bit
        // value 2 of frameCounter is set, two frames off then two on; projectiles and shadow are
        // drawn before this, so they stay visible.
        if (flashTimer > 5 && flashTimer != 30 && (GameCanvas.frameCounter & 2) != 0) {
            return;
        } else if (flashTimer == 30) {
            super.draw(g, cameraX, cameraY);
            // The shield frame alternates every 2 frames and is drawn 1 px left of and 1 px below
            // the sprite position.
            GameScreen.shieldImages[GameCanvas.frameCounter >> 1 & 1].drawClipped(g, (worldX + this.offsetX >> 8) + cameraX - 1, (worldY + this.offsetY >> 8) + cameraY + 1);
        } else {
            super.draw(g, cameraX, cameraY);
        }
    }

    public void update(int keyInput) {
        // Tick-start position, kept so wall landing tests sweep from here to the moved position.
        startX = worldX;
        startY = worldY;
        boolean acted = false;
        // Attack/shooting input
        if (GameCanvas.consumeKey(1024)) {
            acted = true;
            idleTicks++;
            switch (mode) {
                case 0: launchBullet(bulletLeft); break;
                // Dual string: the second string is used only while the first is in flight, and
                // launchBullet ignores an active one, so at most two fly at once.
                case 1: launchBullet(bulletLeft.active ? bulletRight : bulletLeft); break;
                case 2: launchWalker(); break;
                case 3: launchHook(); break;
                case 4: fireEffect(); break;
            }
        }
        // Movement and climb controls
        if ((keyInput & 8) != 0) { // Left
            acted = true;
            if (grabbedIndex == -1) walkLeft();
        } else if ((keyInput & 16) != 0) { // Right
            acted = true;
            if (grabbedIndex == -1) walkRight();
        } else if ((keyInput & 2) != 0) { // Climb up
            acted = true;
            if (lastY == 0) tryGrabAbove();
        } else if ((keyInput & 4) != 0) { // Climb down
            acted = true;
            if (lastY == 0) tryGrabBelow();
        }
        if (acted || grabbedIndex != -1) {
            idleTicks++;
        } else {
            idleTicks++;
            frameTimer = 0;
            if (cooldown > 0) cooldown--;
            if (cooldown == 0) {
                state = 4;
                frameIndex = 0;
            }
        }
        // Falling and bottom collision
        if (grabbedIndex == -1 && worldY != 24576 + 6144) {
            lastY += 200;
            worldY += lastY;
            if (worldY >= 24576 + 6144) {
                worldY = 24576 + 6144;
                lastY = 0;
            }
            boolean collided = false;
            // Baseline wall collision
            int walls = game.bouncers.length;
            while (walls-- != 0) {
                WallBouncer w = game.bouncers[walls];
                // The sweep from tick start to new position lets a fast fall still land; every
                // wall is tested and, since the loop runs down to index 0, the lowest-index hit
                // sets worldY.
                if (w.hitsTopEdge(startX, startY, worldX, worldY)) {
                    lastY = 0;
                    worldY = w.originY;
                    collided = true;
                }
            }
            // Platform collision
            if (!collided) {
                // Triples hold x at i and y at i + 1. Landing needs worldX between x - 768 and x +
                // 4352 (3 px left to 17 px right) and worldY - lastY, the position before this
                // tick's fall, exactly equal to y. Standing at y P: lastY becomes 200, worldY P +
                // 200, and P + 200 - 200 = P, so the hero snaps back and stays.
                for (int i = 0; i < game.platforms.length; i += 3) {
                    if (worldX > game.platforms[i] - 768 && worldX < game.platforms[i] + 4352 && worldY - lastY == game.platforms[i + 1]) {
                        lastY = 0;
                        worldY = game.platforms[i + 1];
                        collided = true;
                    }
                }
            }
        }
        // Update all projectile and effect positions
        if (bulletLeft.active) updateBullet(bulletLeft);
        if (bulletRight.active) updateBullet(bulletRight);
        if (walker.active) updateWalker();
        if (hook.active) updateHook();
        if (effectsActive) updateEffects();
        // The held shield value 30 is skipped, so it lasts until changed elsewhere.
        if (flashTimer > 0 && flashTimer != 30) flashTimer--;
    }

    private void setShootFrame() {
        // Switch the hero to a shooting frame if not climbing
        if (grabbedIndex == -1) {
            frameTimer = 0;
            // Frame 1 for strings, walker and hook, 11 for firecrackers, held 5 idle ticks by the
            // cooldown; on a ladder the pose is left alone, but the weapon still fires.
            frameIndex = (mode != 4 ? 1 : 11); // animation: for string weapons/crackers
            cooldown = 5;
        }
    }

    private void walkLeft() {
        // Moves hero left; plays walk animation and handles wall hit
        if (worldX > 0) {
            idleTicks = 0;
            worldX -= speedY;
            int blockIdx = findBlockIndex();
            if (blockIdx != -1) {
                // A wall in the way puts the hero at its right edge (originX + width) less
                // marginLeft and offsetX, and restarts the cycle at its first frame.
                worldX = game.bouncers[blockIdx].originX + game.bouncers[blockIdx].width - marginLeft - offsetX;
                cycleIndex = 0;
                frameIndex = leftFrames[cycleIndex];
            } else if (!(--frameTimer > 0 && state == 1)) {
                if (++cycleIndex >= leftFrames.length) cycleIndex = 0;
                frameIndex = leftFrames[cycleIndex];
                frameTimer = 3;
            }
            if (worldX < 0) worldX = 0;
            cooldown = 5;
        }
        state = 1;
    }

    private void walkRight() {
        // Moves hero right; plays walk animation and handles wall hit
        if (worldX < 65536) {
            idleTicks = 0;
            worldX += speedY;
            int blockIdx = findBlockIndex();
            if (blockIdx != -1) {
                // A wall in the way puts the hero at its originX plus marginRight and offsetX.
                worldX = game.bouncers[blockIdx].originX + marginRight + offsetX;
                cycleIndex = 0;
                frameIndex = rightFrames[cycleIndex];
            } else if (!(--frameTimer > 0 && state == 2)) {
                if (++cycleIndex >= rightFrames.length) cycleIndex = 0;
                frameIndex = rightFrames[cycleIndex];
                frameTimer = 3;
            }
            if (worldX > 65536) worldX = 65536;
            cooldown = 5;
        }
        state = 2;
    }

    private void tryGrabAbove() {
        // Climbs up a ladder at the hero's position
        int platIdx = game.findPlatformUnder(0);
        if (platIdx != -1) {
            grabbedIndex = platIdx;
            worldY -= 512;
            // Same 3-tick frame timing as walking, under state 3.
            if (!(--frameTimer > 0 && state == 3)) {
                if (++cycleIndex >= ladderFrames.length) cycleIndex = 0;
                frameIndex = ladderFrames[cycleIndex];
                frameTimer = 3;
                idleTicks = 0;
            }
            state = 3;
        } else {
            // No ladder: snap to the top of the last one and go idle
            if (grabbedIndex != -1) {
                // On leaving the top the hero is set to the entry's y with lastY 0, so the
                // platform test in update holds him there.
                worldY = game.platforms[grabbedIndex + 1];
            }
            grabbedIndex = -1;
            frameTimer = 0;
            if (cooldown > 0) cooldown--;
            if (cooldown == 0) {
                state = 4;
                frameIndex = 0;
            }
        }
    }

    private void tryGrabBelow() {
        // Attempts to descend a ladder, checks for landing or a ladder below
        int platIdx = game.findPlatformUnder(0);
        if (platIdx != -1) {
            // Each accepted tick descends 2 px.
            worldY += 512; // move down the ladder
            // Check if now on wall/solid
            boolean landed = false;
            // Above the floor, a descent that crosses a wall top ends the climb on that wall,
            // taking the first hit from the highest index; going past the floor clamps to 30720.
            if (worldY <= 24576 + 6144) {
                int walls = game.bouncers.length;
                while (walls-- != 0) {
                    WallBouncer w = game.bouncers[walls];
                    if (w.hitsTopEdge(startX, startY, worldX, worldY)) {
                        lastY = 0;
                        worldY = w.originY;
                        landed = true;
                        break;
                    }
                }
            } else {
                // Hit bottom floor
                worldY = 24576 + 6144;
                landed = true;
            }
            if (landed) {
                grabbedIndex = -1;
                frameTimer = 0;
                if (cooldown > 0) cooldown--;
                if (cooldown == 0) {
                    state = 4;
                    frameIndex = 0;
                }
            } else {
                // Keep animating
                idleTicks = 0;
                grabbedIndex = platIdx;
                // Descent uses state 4, the same value as standing, so arriving from idle with
                // frameTimer 0 advances the frame at once.
                if (!(--frameTimer > 0 && state == 4)) {
                    if (++cycleIndex >= ladderFrames.length) cycleIndex = 0;
                    frameIndex = ladderFrames[cycleIndex];
                    frameTimer = 3;
                }
                state = 4;
            }
        } else {
            // No ladder here: try to grab one reaching up from below the hero
            int newPlatIdx = game.findPlatformUnder(super.halfHeight);
            if (newPlatIdx != -1) {
                worldY = game.platforms[newPlatIdx + 1] + (super.halfHeight >> 1);
                grabbedIndex = newPlatIdx;
                cycleIndex = 0;
                frameIndex = ladderFrames[cycleIndex];
                frameTimer = 3;
            } else {
                grabbedIndex = -1;
                frameTimer = 0;
                if (cooldown > 0) cooldown--;
                if (cooldown == 0) {
                    state = 4;
                    frameIndex = 0;
                }
            }
        }
    }

    private int findBlockIndex() {
        // Checks for blocker wall in hero's horizontal path
        int walls = game.bouncers.length;
        while (walls-- != 0) {
            WallBouncer w = game.bouncers[walls];
            // Walls are scanned from the last index down, and the first hit is returned for the
            // caller to snap against.
            if (w.intersectsRect(getRight(), getBottom(), getLeft(), worldY)) {
                return walls;
            }
        }
        return -1;
    }

    private void fireEffect() {
        // Launches a firecracker from the hero's position into the first free slot
        setShootFrame();
        // The first free slot wins; with all 15 busy the shot pose still shows, but nothing
        // launches.
        for (int i = 0; i < effects.length; i += 4) {
            if (effects[i + 2] == -1) {
                // Starts halfWidth / 2 left of worldX and halfHeight above worldY, in phase 0,
                // rising.
                effects[i] = worldX - (super.halfWidth >> 1);
                effects[i + 1] = worldY - super.halfHeight;
                effects[i + 2] = 0;
                effectsActive = true;
                return;
            }
        }
    }

    private void updateEffects() {
        // Updates all rising firecrackers: movement, wall hits, ball and sprite collisions
        for (int i = 0; i < effects.length; i += 4) {
            if (effects[i + 2] == 0) {
                // Rising crackers move up 2048, which is 8 px per tick.
                effects[i + 1] -= 2048;
                for (int walls = game.bouncers.length; walls-- != 0;) {
                    WallBouncer wall = game.bouncers[walls];
                    // A vertical segment 2.5 px in from the left, from 8 px above the new position
                    // down to it, is tested against each wall's underside; a hit parks the cracker
                    // 1 px under the wall and starts phase 1 with a fall speed of 600 plus
                    // GameCanvas.randomNonNegative(600).
                    if (wall.hitsBottomEdge(effects[i] + 640, effects[i + 1] - 2048, effects[i] + 640, effects[i + 1])) {
                        effects[i + 1] = wall.originY + wall.height - 256;
                        effects[i + 2] = 1;
                        effects[i + 3] = 600 + GameCanvas.randomNonNegative(600);
                        break;
                    }
                }
                // A cracker that just burst skips the target checks this tick.
                if (effects[i + 2] != 1) {
                    // Check collision with balls
                    for (int ballIdx = game.ballCount; ballIdx-- != 0;) {
                        // Skip inactive balls
                        AnimatedSprite ball = game.balls[ballIdx];
                        if (!ball.active) continue;
                        int bx = ball.worldX >> 8, by = ball.worldY >> 8, speedX = ball.speedX >> 8;
                        // A 5 px square at the cracker is tested against the ball; a hit pops the
                        // ball and frees the slot.
                        if (game.circleHitsSquare(effects[i] >> 8, effects[i + 1] >> 8, (effects[i] >> 8) + 5, (effects[i + 1] >> 8) + 5, bx, by, speedX)) {
                            game.onBallHit(ball, true, true);
                            effects[i + 2] = -1; // Free the slot if a ball was hit
                            break;
                        }
                    }
                    if (effects[i + 2] == -1) continue;
                    // A 5 by 5 px box (1280 units) is tested against game sprites.
                    if (game.hitSprite(effects[i], effects[i + 1], effects[i] + 1280, effects[i + 1] + 1280)) {
                        effects[i + 2] = -1;
                        continue;
                    }
                    // Leaving the top of the world frees the slot.
                    if (effects[i + 1] < 0) {
                        effects[i + 2] = -1;
                    }
                }
            }
        }
    }

    private void drawEffects(Graphics g, int cameraX, int cameraY) {
        // Renders firecrackers and their falling fragments, applying gravity to the fragments
        boolean active = false;
        for (int i = 0; i < effects.length; i += 4) {
            if (effects[i + 2] != -1) {
                int radius = effects[i + 2];
                if (radius != 0) {
                    // Burst slots fall here, in the draw pass: y grows by the speed in slot + 3,
                    // and the speed grows by 100 per draw, e.g. 600, 700, 800.
                    effects[i + 1] += effects[i + 3];
                    effects[i + 3] += 100; // Acceleration
                    // Fragments spread apart
                    game.stoneImages[1].drawIfVisible(g, cameraX + (effects[i] >> 8) + radius + (radius >> 1), cameraY + (effects[i + 1] >> 8));
                    game.stoneImages[1].drawIfVisible(g, cameraX + (effects[i] >> 8) - radius - (radius >> 1), cameraY + (effects[i + 1] >> 8) + 1);
                } else {
                    game.stoneImages[0].drawIfVisible(g, cameraX + (effects[i] >> 8), cameraY + (effects[i + 1] >> 8));
                }
                if (radius > 0) {
                    // The spread grows once per draw; the slot drawn at phase 10 becomes 11 and is
                    // freed, so a burst shows for 10 draws.
                    radius++;
                    // Once the spread grows too large, mark slot as empty
                    if (radius > 10) effects[i + 2] = -1;
                    else {
                        effects[i + 2] = radius;
                        active = true;
                    }
                } else {
                    active = true;
                }
            }
        }
        // Only when no slot is busy is the flag cleared, which stops both updating and drawing.
        if (!active) effectsActive = false;
    }

    private void launchBullet(Projectile bullet) {
        // Activates bullet for left/right hero weapon (only if not active)
        if (bullet.active) return;
        setShootFrame();
        // launch stores worldX as both x and originX, worldY as bottom (the string's lower end)
        // and a timer of 13; the tip then starts 3328 (13 px) above worldY.
        bullet.launch(worldX, worldY, 13);
        bullet.y = worldY - 3328;
    }

    private void launchWalker() {
        // Launches the walker (only if not active)
        if (walker.active) return;
        setShootFrame();
        // The walker gets timer 60 and a tip 16 px above worldY.
        walker.launch(worldX, worldY, 60);
        walker.y = worldY - 4096;
    }

    private void launchHook() {
        // Launches the yo-yo hook (rope) weapon
        if (hook.active) return;
        setShootFrame();
        // The yo-yo starts 1.5 halfHeight above worldY and waits 10 ticks at the top; clearing
        // comboCount restarts both bonus scoring and the hit-check pause.
        hook.launch(worldX, worldY - super.halfHeight - (super.halfHeight >> 1), 10);
        hook.y = hook.bottom;
        comboCount = 0;
    }

    private void drawHook(Graphics g, int cameraX, int cameraY) {
        // Draws the yo-yo string (black line) from hero to yo-yo sprite
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.drawLine(cameraX + (worldX >> 8), cameraY + (worldY - super.halfHeight >> 8), cameraX + (hook.x >> 8) + 4, cameraY + (hook.y >> 8));
        game.yoyoImage.drawIfVisible(g, cameraX + (hook.x >> 8), cameraY + (hook.y >> 8));
    }

    private void updateHook() {
        // One step for yo-yo physics, handles hitting/collecting items and returns to hero.
        if (hook.grounded) {
            if (hook.timer > 0) {
                hook.timer--;
            } else if (hook.moveToward(speedY << 1, worldX, worldY - pixelHeight)) {
                hook.active = false;
            }
        } else {
            // Rising 8 px per tick; reaching the top sticks it there.
            hook.y -= 2048;
            if (hook.y < 0) {
                hook.y = 0;
                hook.grounded = true;
            }
        }
        // In certain game state, check hook for interactions with bonuses etc.
        if (game.state == 7) {
            // The rope segment runs from 4 px into the yo-yo to worldX + 4 at halfHeight above
            // worldY.
            int spikeX = hook.x + 1024, spikeY = hook.y;
            int heroX = worldX + 4, heroY = worldY - super.halfHeight;
            for (int i = 9; i-- != 0;) {
                AnimatedSprite s0 = game.rowA[i];
                AnimatedSprite s1 = game.rowB[i];
                AnimatedSprite s2 = game.rowC[i];
                // Checks items for hit, updates combo and score
                if (s0.active && s0.elapsed == 0 && WallBouncer.segmentsIntersect(s0.worldX << 8, s0.worldY + 16 << 8, s0.worldX + 16 << 8, s0.worldY + 16 << 8, spikeX, spikeY, heroX, heroY)) {
                    hook.grounded = true;
                    hook.timer = 0;
                    game.rowA[i].elapsed = 1;
                    comboCount++;
                    GameScreen.score += 100 * comboCount;
                }
                if (s1.active && s1.elapsed == 0 && WallBouncer.segmentsIntersect(s1.worldX << 8, s1.worldY + 16 << 8, s1.worldX + 16 << 8, s1.worldY + 16 << 8, spikeX, spikeY, heroX, heroY)) {
                    hook.grounded = true;
                    hook.timer = 0;
                    game.rowB[i].elapsed = 1;
                    comboCount++;
                    GameScreen.score += 250 * comboCount;
                }
                if (s2.active && s2.elapsed == 0 && WallBouncer.segmentsIntersect(s2.worldX << 8, s2.worldY + 16 << 8, s2.worldX + 16 << 8, s2.worldY + 16 << 8, spikeX, spikeY, heroX, heroY)) {
                    hook.grounded = true;
                    hook.timer = 0;
                    game.rowC[i].elapsed = 1;
                    comboCount++;
                    GameScreen.score += 500 * comboCount;
                }
            }
            return;
        }
        // Else check for ball collisions and handle scoring / bounce.
        if (comboCount == 0) {
            for (int ballIdx = game.ballCount; ballIdx-- != 0;) {
                AnimatedSprite b = game.balls[ballIdx];
                int bx = b.worldX >> 8, by = b.worldY >> 8, speedX = b.speedX >> 8;
                // The whole rope is tested against each active ball.
                if (b.active && game.lineHitsCircle((worldX >> 8) + 4, worldY - super.halfHeight >> 8, (hook.x >> 8) + 4, hook.y >> 8, bx, by, speedX)) {
                    game.onBallHit(b, true, true);
                    hook.grounded = true;
                    hook.timer = 0;
                    comboCount = 5;
                    return;
                }
            }
            // Walls are checked only while rising; an underside hit parks the yo-yo just below the
            // wall.
            if (!hook.grounded) {
                int wcount = game.bouncers.length;
                while (wcount-- != 0) {
                    WallBouncer blk = game.bouncers[wcount];
                    if (blk.hitsBottomEdge(hook.x + 1024, hook.y + 2048, hook.x + 1024, hook.y)) {
                        hook.y = blk.originY + blk.height;
                        hook.grounded = true;
                        hook.timer = 0;
                        comboCount = 5;
                        return;
                    }
                }
            }
            // An 8 by 8 px box at the yo-yo is tested against game sprites.
            if (game.hitSprite(hook.x, hook.y, hook.x + 2048, hook.y + 2048)) {
                hook.grounded = true;
                hook.timer = 0;
                comboCount = 5;
            }
        } else {
            comboCount--;
        }
    }

    private void updateWalker() {
        // Animates the walker, checks for ball hits, sprite hits and walls
        if (walker.grounded) {
            // In its last 8 ticks a stuck walker blinks, hidden on even frames; before that it
            // switches between frames 0 and 1 every 4 frames.
            if (walker.timer < 8) {
                walker.frame = ((GameCanvas.frameCounter & 1) == 0 ? -1 : 0);
            } else {
                walker.frame = ((GameCanvas.frameCounter & 4) != 0 ? 1 : 0);
            }
            // From timer 60, a walker stuck at the top lasts 61 ticks.
            if (--walker.timer < 0) {
                walker.active = false;
            }
        } else {
            walker.y -= 2048;
        }
        // If hit ball: explodes ball
        for (int ballIdx = game.ballCount; ballIdx-- != 0;) {
            AnimatedSprite b = game.balls[ballIdx];
            int bx = b.worldX >> 8, by = b.worldY >> 8, speedX = b.speedX >> 8;
            // The square spans from the tip down to bottom, 6 px wide from originX, so any part of
            // the string can pop a ball.
            if (b.active && game.circleHitsSquare(walker.originX >> 8, walker.y >> 8, (walker.x >> 8) + 6, walker.bottom >> 8, bx, by, speedX)) {
                game.onBallHit(b, true, true);
                walker.active = false;
                return;
            }
        }
        if (game.hitSprite(walker.originX, walker.y, walker.x + 1536, walker.bottom)) {
            walker.active = false;
            return;
        }
        // If hit wall: stick to its underside
        int blkIdx = game.findBlockerHit(walker.originX, walker.y, walker.x, walker.bottom);
        if (blkIdx != -1) {
            WallBouncer blk = game.bouncers[blkIdx];
            walker.y = blk.originY + blk.height;
            walker.grounded = true;
            if (blk.animated) walker.timer = 3;
        }
        if (walker.y < 0) {
            walker.y = 0;
            walker.grounded = true;
        }
    }

    private void updateBullet(Projectile bullet) {
        // Handles hero bullet and string-shot logic
        if (bullet.grounded) {
            // A stuck string counts down while cycling bulletFrames; the launch timer of 13 makes
            // a string stuck at the top last 14 ticks, and a wall's 3 makes it last 4.
            if (--bullet.timer < 0) bullet.active = false;
            if (bullet.frame < bulletFrames.length - 1) bullet.frame++;
            else bullet.frame = 0;
        } else {
            bullet.y -= 2048;
        }
        // If ball hit, mark ball exploded
        for (int ballIdx = game.ballCount; ballIdx-- != 0;) {
            AnimatedSprite b = game.balls[ballIdx];
            if (b.active) {
                int bx = b.worldX >> 8, by = b.worldY >> 8, speedX = b.speedX >> 8;
                // The square covers the string from tip to bottom, 6 px wide, so any part of it
                // can pop a ball.
                if (game.circleHitsSquare(bullet.originX >> 8, bullet.y >> 8, (bullet.x >> 8) + 6, bullet.bottom >> 8, bx, by, speedX)) {
                    game.onBallHit(b, true, true);
                    bullet.active = false;
                    return;
                }
            }
        }
        // The sprite box reaches 3 px to each side of the string.
        if (game.hitSprite(bullet.x - 768, bullet.y, bullet.x + 768, bullet.bottom)) {
            bullet.active = false;
            return;
        }
        // The wall box runs from 2 px left to 3 px right of the string.
        int blkIdx = game.findBlockerHit(bullet.x - 768 + 256, bullet.y, bullet.x + 768, bullet.bottom);
        if (blkIdx != -1) {
            // Stop arrow/string on block and mark as grounded
            WallBouncer blk = game.bouncers[blkIdx];
            bullet.y = blk.originY + blk.height;
            bullet.grounded = true;
            bullet.timer = 3;
        } else if (bullet.y < 0) {
            bullet.y = 0;
            bullet.grounded = true;
        }
    }

    private void drawBullet(Graphics g, int cameraX, int cameraY, int stringTop, Projectile bullet) {
        // Draws the string below a projectile as repeating animated stripes
        int s = (bullet.y >> 8) + (stringTop - 2);
        g.setClip(0, s, 176, (bullet.bottom >> 8) - s);
        // animPhase is shared by every string drawn, so each call advances it; phases 0-1, 2-3 and
        // 4-5 select the three images.
        if (++animPhase == 6) animPhase = 0;
        ImageTile img;
        if (bullet == walker && walker.grounded) {
            img = game.string4Image;
        } else if (animPhase <= 1) {
            img = game.stringImage;
        } else if (animPhase <= 3) {
            img = game.string2Image;
        } else {
            img = game.string3Image;
        }
        // Tiles are laid every 2304 units (9 px) from a fixed y of stringTop - 2 px down to
        // bottom, e.g. 11, 20, 29 px for stringTop 13, and the clip shows only the part below the
        // tip.
        for (int j = stringTop - 2 << 8; j < bullet.bottom; j += 2304) {
            img.draw(g, (bullet.originX >> 8) + cameraX - 3, (j >> 8) + cameraY);
        }
    }

    public void restart() {
        // Clears all projectiles and firecrackers and shows frame 10, held by cooldown 5 and
        // frameTimer 3; position and mode are left as they are.
        SoundCanvas.onSoundKey(50);
        frameTimer = 3;
        cooldown = 5;
        walker.active = false;
        hook.active = false;
        bulletLeft.active = false;
        bulletRight.active = false;
        effectsActive = false;
        frameIndex = 10;
        SoundCanvas.playSound(8);
    }
}
