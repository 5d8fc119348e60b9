/**
 * Utility class for steering the spiders.
 */
public class Steering {

    /**
     * Given the pointer and a spider, calculate a force along the line from the
     * pointer to the spider, scaled by the speed and divided by the squared distance.
     */
    public static long[]  steer(Pointer pointer, Spider spider, int speed) {
        int deltax = spider.getX() - pointer.getX();
        int deltay = spider.getY() - pointer.getY();
        long[] force = new long[2];
        int d2 = deltax * deltax + deltay * deltay;
        // Equal positions would divide by zero, so d2 is raised to 1.
        if (d2 == 0) {
            d2 = 1;
        }
        force[0] = 1000 * speed * deltax;
        force[1] = 1000 * speed * deltay;
        // Speed 25 and offset (10, 0) give d2 100 and force[0] 2,500,000.
        force[0] = 1000 * force[0] / d2;
        force[1] = 1000 * force[1] / d2;
        return force;
    }
}
