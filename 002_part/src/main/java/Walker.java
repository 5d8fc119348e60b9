/**
 * Moves a sprite down by gravity in 1/256-pixel steps, draws it while it is above y 157, and tests
 * its frame-sized box against a vehicle.
 */
class Walker {

    static int sharedCount;
    int x;
    int y;
    int delay;
    Animator animator;
    int gravity = 0x200;


    Walker(SpriteSheet sheet) {
        animator = new Animator(sheet);
    }

    void step( boolean falling) {
        if (falling) {
            y += gravity;
        }

        int height = animator.currentHeight();

        // Drawn only while its bottom edge stays above y 157.
        if((y >> 8) < 157 - height) {
            animator.setPosition(x, y);
            animator.paint(-1, 0, 0, true, false);
        } else {
            y *= 2;
        }
    }

    public boolean collidesWith(Vehicle other) {
        int loX = Math.max(x, other.getLeft());
        int hiY = Math.max(y, other.getTop());
        int hiX = Math.min((x + (animator.currentWidth() << 8)), other.getRight());
        // Only the vehicle's top 3 pixels (768) count, and touching edges don't hit.
        int loY = Math.min((y + (animator.currentHeight() << 8)), other.getTop() + 768);

        if(loX >= hiX)
            return false;

        if(hiY >= loY)
            return false;

        return true;
    }

}
