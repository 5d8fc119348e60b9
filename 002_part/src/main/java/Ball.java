/*
 * Moves one ball in 1/256-pixel units, bounces it off the left, right and top walls and off
 * blocks, and keeps its velocity at the length given by speed. Each bounce raises speed, and
 * normalizeSpeed then rescales velX and velY, so speed is what really sets how fast the ball goes.
 * updateAnimation picks the sprite sequence from Vehicle state and animState and copies it to the
 * paddle's target ball, and paint draws through the animator. Game-wide values such as level,
 * bonus mode and the frame flag are read and written in GameScreen statics.
 */
import javax.microedition.lcdui.Graphics;

class Ball {

    static int bounceCount;

    int posX;           // aktuální X (px ×256)
    int posY;           // aktuální Y (px ×256)
    int velX;           // rychlost X
    int velY;           // rychlost Y
    int type;            // celková velikost (půlka = halfSize)
    int speed;           // cílová rychlost
    int hitTimer;
    int halfSize;        // type/2
    int animState;
    Animator animator;

    boolean hit = false;
    boolean flipped;
    boolean fromSpawner;

    Ball(int x, int y, int vx, int vy) {
        posX = x;
        posY = y;
        velX = vx;
        velY = vy;
        // type also sets the ball's size: 1792 is 7 pixels, so halfSize 896 is 3.5 pixels either
        // side of the centre.
        type = 1792;
        halfSize = type / 2;
        // Bonus mode or a ready generator gives a fixed speed of 2048. A continue uses a
        // level-based speed once and clears the flag so that later balls don't get it. Otherwise
        // GameScreen.computeSpeed decides.
        if (GameScreen.bonusMode || BoardGenerator.ready) {
            speed = 2048;
        } else if (GameScreen.canContinue) {
            speed = 1024 + 5 * GameScreen.currentLevel;
            GameScreen.canContinue = false;
        } else {
            speed = GameScreen.computeSpeed();
        }
        fromSpawner = false;
        // A ball made at rest keeps zero velocity, since normalizeSpeed would force velY to 1024.
        if (velX != 0 || velY != 0) {
            normalizeSpeed();
        }
        animator = new Animator(GameScreen.ballSheet);
    }

    /**
     * Copies position, velocity, size and speed but not animState, hitTimer or the flags, and
     * gives the copy its own animator; arg is not read.
     */
    Ball(Ball other, int arg) {
        posX = other.posX;
        posY = other.posY;
        velX = other.velX;
        velY = other.velY;
        type = other.type;
        halfSize = other.halfSize;
        speed = other.speed;
        animator = new Animator(GameScreen.ballSheet);
    }

    // odraz míče, jen pokud se pohybuje v očekávaném svislém směru
    boolean launch(int direction, int unused, boolean checkVertical) {
        // Returns false without changing anything when the ball already moves the wrong way: with
        // checkVertical it must not be going up, and without it it must not be going down.
        if (velY < 0 && checkVertical) return false;
        if (velY > 0 && !checkVertical) return false;

        // Horizontal velocity is replaced, not reflected: a direction of 400 gives velX 500, which
        // normalizeSpeed then rescales.
        velX = direction * 5 / 4;
        velY = -velY;

        if (GameScreen.frame == 0) GameScreen.frame = 1;

        // At level 6 this adds 12 + 3 = 15 to speed before the rescale.
        speed += 12 + GameScreen.currentLevel / 2;
        normalizeSpeed();
        return true;
    }

    void bounceOffBlock(int blockType, int halfW, int halfH) {
        // Balls of type 2304 pass through blocks unchanged.
        if (type == 2304) return;

        int side = getSide();

        // The wall offsets 2816 and 5376 (11 and 21 pixels) are removed so the modulo tests below
        // are measured from the play area's corner; they are added back at the end.
        posX -= 2816;
        posY -= 5376;

        // animState 6 starts the hit-animation countdown in updateAnimation.
        hitTimer = 0;
        animState = 6;

        if (GameScreen.frame == 0) GameScreen.frame = 1;

        speed += 16 + GameScreen.currentLevel / 2;
        // blockType chooses which axis each movement direction reflects, with side codes from
        // getSide. A side not listed for a type, or a type not listed, leaves velocity unchanged
        // apart from the rescale.
        switch (blockType) {
            case 1:
                switch (side) {
                    case 1: // moving SE
                        // Where both faces could be hit, the ball's edges within a half block
                        // decide. With halfW 1024 and halfH 512, a left edge of 3000 gives 952 and
                        // a top of 2200 gives 152, so velX flips.
                        if (getLeft() % halfW >= getTop() % halfH) {
                            velX = -velX;
                        } else {
                            velY = -velY;
                        }
                        break;
                    case 4: // moving NE
                        velX = -velX;
                        break;
                    case 2: // moving SW
                        velY = -velY;
                        break;
                }
                break;

            case 2:
                switch (side) {
                    case 1:
                        velY = -velY;
                        break;
                    case 2:
                        if (getRight() % halfW >= getTop() % halfH) {
                            velX = -velX;
                        } else {
                            velY = -velY;
                        }
                        break;
                    case 8:
                        velX = -velX;
                        break;
                }
                break;

            case 3:
                switch (side) {
                    case 1:
                    case 2:
                        velY = -velY;
                        break;
                    case 4:
                    case 8:
                        velX = -velX;
                        break;
                }
                break;

            case 4:
                switch (side) {
                    case 1:
                        velX = -velX;
                        break;
                    case 4:
                        if (getLeft() % halfW >= getBottom() % halfH) {
                            velX = -velX;
                        } else {
                            velY = -velY;
                        }
                        break;
                    case 8:
                        velY = -velY;
                        break;
                }
                break;

            case 5:
                switch (side) {
                    case 4:
                    case 1:
                        velX = -velX;
                        break;
                    case 8:
                    case 2:
                        velY = -velY;
                        break;
                }
                break;

            // These types reverse both axes, sending the ball back the way it came.
            case 6:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
                velX = -velX;
                velY = -velY;
                break;

            case 8:
                switch (side) {
                    case 2:
                        velX = -velX;
                        break;
                    case 4:
                        velY = -velY;
                        break;
                    case 8:
                        if (getRight() % halfW >= getBottom() % halfH) {
                            velX = -velX;
                        } else {
                            velY = -velY;
                        }
                        break;
                }
                break;

            case 10:
                switch (side) {
                    case 4:
                    case 1:
                        velY = -velY;
                        break;
                    case 8:
                    case 2:
                        velX = -velX;
                        break;
                }
                break;

            case 12:
                switch (side) {
                    case 1:
                    case 2:
                        velX = -velX;
                        break;
                    case 4:
                    case 8:
                        velY = -velY;
                        break;
                }
                break;
        }

        // Runs after the reflection so the raised speed is applied to the new direction.
        normalizeSpeed();
        posX += 2816;
        posY += 5376;
    }

    void normalizeSpeed() {
        // speed never drops below 409.
        if (speed < 409) {
            speed = 409;
        }
        // A zero velY would divide by zero in the ratio test below.
        if (velY == 0) {
            velY = 1024; // 0x400 = 4<<8
        }
        // Keeps the path from getting too flat: if |velX| is more than four times |velY|, velX is
        // cut to four times |velY|. With velY 100 and velX 1000, 1000*256/100 = 2560 > 1024, so
        // velX becomes 400.
        if (Math.abs((velX << 8) / velY) > 1024) {
            velX = GameScreen.signOf(velX) * (Math.abs(velY) * 1024 >> 8);
        }
        // Both components are scaled by speed over the magnitude from isqrt, so the direction is
        // kept while the length follows speed; types 2303 and 2304 run 256 faster.
        int mag = GameScreen.isqrt(velX * velX + velY * velY);
        if (type == 2303 || type == 2304) {
            velX = (speed + 256) * velX / mag;
            velY = (speed + 256) * velY / mag;
        } else {
            velX = speed * velX / mag;
            velY = speed * velY / mag;
        }
    }

    /**
     * Sequence choice follows a priority: Vehicle cooldown or freeze first (5 when Vehicle.hidden,
     * else 1), then types 2303 and 2304 (2 or 6), then spawner balls (7), then animState. Every
     * pick except the hit countdown is mirrored onto the paddle's target ball.
     */
    void updateAnimation() {
        if (Vehicle.spawnCooldown <= 0 && !Vehicle.frozen) {
            Vehicle.frozen = false;
            if (type == 2303 || type == 2304) {
                if (type == 2303) {
                    animator.setSequence(2);
                    if (GameScreen.paddle.target != null) {
                        GameScreen.paddle.target.animator.setSequence(2);
                    }
                } else {
                    animator.setSequence(6);
                    if (GameScreen.paddle.target != null) {
                        GameScreen.paddle.target.animator.setSequence(6);
                    }
                }
                animState = 0;
            } else if (fromSpawner) {
                animator.setSequence(7);
                if (GameScreen.paddle.target != null) {
                    GameScreen.paddle.target.animator.setSequence(7);
                }
                animState = 0;
            } else if (animState == 0) {
                animator.setSequence(0);
                if (GameScreen.paddle.target != null) {
                    GameScreen.paddle.target.animator.setSequence(0);
                }
            } else {
                // The countdown from 6 shows sequence 4 and switches to 3 halfway, one step per
                // call; on reaching 0 the branch above restores sequence 0.
                if (animState == 6) {
                    animator.setSequence(4);
                } else if (animState == 3) {
                    animator.setSequence(3);
                }
                animState--;
            }
        } else {
            if (Vehicle.hidden) {
                animator.setSequence(5);
                if (GameScreen.paddle.target != null) {
                    GameScreen.paddle.target.animator.setSequence(5);
                }
            } else {
                animator.setSequence(1);
                if (GameScreen.paddle.target != null) {
                    GameScreen.paddle.target.animator.setSequence(1);
                }
            }
            animState = 0;
        }
    }

    // pohyb míče a odrazy od okrajů hrací plochy
    void move() {
        // Pojistka – minimální rychlost pokud stojí v place
        if (!GameScreen.bonusMode) {
            // Outside bonus mode a zero component is nudged by 10 and the ball skips this move, so
            // it does not stay stuck on one axis.
            if (velY == 0) {
                velY += 10;
                return;
            }
            if (velX == 0) {
                velX += 10;
                return;
            }
        }

        // speed is capped at 1945, and forced to exactly 1945 while Vehicle.spawnCooldown runs.
        if (speed > 1945 || Vehicle.spawnCooldown > 0) {
            speed = 1945;
        }

        // Half the velocity is applied per call, scaled by the sign of the position.
        posY += GameScreen.signOf(posY) * velY / 2;
        posX += GameScreen.signOf(posX) * velX / 2;

        // Walls sit at 11 pixels on the left, 120 on the right and 21 at the top; the ball is put
        // back just inside and that axis is reflected.
        if (posX - halfSize <= 2816) {
            animState = 6;
            posX = 2816 + halfSize;
            velX = -velX;
            speed += 12 + GameScreen.currentLevel / 2;
            if (!fromSpawner) {
                // A wall hit by a ball that is not from a spawner resets bossCooldown from the
                // shakeTimes table for the current difficulty.
                GameScreen.bossCooldown = GameScreen.shakeTimes[GameScreen.difficulty2];
            }
            normalizeSpeed();
        } else if (posX + halfSize >= 30720) {
            animState = 6;
            posX = 30720 - halfSize;
            velX = -velX;
            speed += 12 + GameScreen.currentLevel / 2;
            if (GameScreen.frame == 0) {
                GameScreen.frame = 1;
            }
            if (!fromSpawner) {
                GameScreen.bossCooldown = GameScreen.shakeTimes[GameScreen.difficulty2];
            }
            normalizeSpeed();
        }

        if (posY - halfSize <= 5376) {
            animState = 6;
            posY = 5376 + halfSize;
            velY = -velY;
            speed += 12 + GameScreen.currentLevel / 2;
            if (GameScreen.frame == 0) {
                GameScreen.frame = 1;
            }
            if (!fromSpawner) {
                GameScreen.bossCooldown = GameScreen.shakeTimes[GameScreen.difficulty2];
            }
            normalizeSpeed();
        }
    }

    void paint(Graphics g) {
        // Drawn only while its centre is above y 157.
        if (posY >> 8 < 157) {
            animator.setPosition(posX, posY);
            animator.paint(0, 0, 0, true, false);
        }
    }

    // getSide – vrací bit směru pohybu na základě velX/velY
    // 1=moving SE, 4=moving NE, 2=moving SW, 8=moving NW
    public final int getSide() {
        // A zero velX counts as moving left and a zero velY as moving up.
        if (velX > 0) {
            if (velY > 0) return 1;
            return 4;
        } else {
            if (velY > 0) return 2;
            return 8;
        }
    }

    /**
     * Edges are in the same 1/256-pixel units as posX and posY.
     */
    public final int getLeft() {
        return posX - halfSize;
    }

    public final int getRight() {
        return posX + halfSize;
    }

    public final int getTop() {
        return posY - halfSize;
    }

    public final int getBottom() {
        return posY + halfSize;
    }

    /**
     * Overlap test of the two boxes in which touching edges count as a hit; a hit also calls
     * setMusicTrack(13, 1).
     */
    public boolean collidesWith(Vehicle other) {
        int loX = Math.max(getLeft(), other.getLeft());
        int loY = Math.max(getTop(), other.getTop());
        int hiX = Math.min(getRight(), other.getRight());
        int hiY = Math.min(getBottom(), other.getBottom());
        if (loX > hiX) return false;
        if (loY > hiY) return false;
        GameScreen.setMusicTrack(13, 1);
        return true;
    }
}
