/**
 * Plays one animation of a SpriteSheet at a fixed-point position: setSequence picks a sequence,
 * advanceFrame steps through its frames with a tick counter, and paint draws the current frame.
 * The sheet keeps its cursor and frameStep in static fields shared by every sheet. Each call to
 * owner.setSequence is therefore read back into currentFrame at once, before any other sheet is
 * used.
 */
class Animator {

    static int totalFrames;
    /**
     * Static, so it holds the delay of whichever animator advanced last.
     */
    static int frameDelay;

    SpriteSheet owner;
    int posX;
    int posY;
    int offsetY;
    /**
     * Doubled sequence number, because sequenceTable stores two ints per sequence: a frame count
     * and a start offset into sequenceData.
     */
    int seqIndex;
    int frameIndex;
    int tickAccum;
    int currentFrame;
    int overrideTransform;
    int direction;
    int speed;
    int phase;

    boolean autoAdvance;
    boolean finished;
    boolean stopOnEnd;

    Animator(SpriteSheet owner) {
        this.owner = owner;
        this.autoAdvance = true;
        this.phase = 0;
        this.speed = 1;
        this.direction = 1;
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void setSequence(int seq) {
        // With autoAdvance set, only a real change of sequence restarts the frame and tick
        // counters; calling again with the same sequence keeps playback going.
        if(autoAdvance && (seq * 2)  != seqIndex) {
            tickAccum = 0;
            frameIndex = 0;
            finished = false;
        }

        seqIndex = (seq * 2);
        currentFrame = 0;
    }

    // funkce pro získání pozice dalšího snímku animace
    void advanceFrame(boolean update) {
        try {

            owner.setSequence(seqIndex, frameIndex);
            currentFrame = owner.frameStep;

            if (!update)
                return;

            // The second int of the sequence entry is the frame delay in ticks, already scaled
            // down by readFrames; zero means the frame holds forever.
            frameDelay = owner.sequenceData[(owner.sequenceTable[seqIndex + 1] + frameIndex) * 4 + 1] & 255;

            if (frameDelay == 0)
                return;

            // With speed 1 and a delay of 3, the frame changes on every third updating call.
            tickAccum += speed;

            if (tickAccum < frameDelay)
                return;

            tickAccum = 0;
            frameIndex++;

            if (frameIndex < owner.sequenceTable[seqIndex]) {
                owner.setSequence(seqIndex, frameIndex);
                currentFrame = owner.frameStep;

                return;
            }

            // Past the last frame it wraps to frame 0 and marks finished, which paint uses to hide
            // animators that have stopOnEnd set.
            frameIndex = 0;

            finished = true;

            owner.setSequence(seqIndex, frameIndex);

            currentFrame = owner.frameStep;
        } catch (Exception e) {
        }
    }
    // funkce pro získání šířky aktuálního snímku animace
    int currentWidth() {
        // frameInfo holds four ints per frame: width, height and the x and y anchor offsets.
        return owner.frameInfo[currentFrame << 2] & 0xFF;
    }

    // funkce pro získání výšky aktuálního snímku animace
    int currentHeight() {
        return owner.frameInfo[(currentFrame << 2) + 1] & 0xFF;
    }


    // vypočítá pozici aktuálního snímku animace a vykreslí ho
    void paint(int xOffset, int yOffset, int transform, boolean updateFrame, boolean highlight) {
        if (updateFrame)
            advanceFrame(updateFrame);
        else
            owner.setSequence(seqIndex, frameIndex);

        if (stopOnEnd && finished)
            return;

        if (overrideTransform != 0)
            transform = overrideTransform;

        // Positions are in 1/256 pixel, so a posX of 2816 draws at x 11; index -1 keeps the frame
        // chosen by setSequence.
        owner.advance(-1, direction * (posX >> 8) - xOffset, (posY + offsetY >> 8) - yOffset, transform);
    }
}
