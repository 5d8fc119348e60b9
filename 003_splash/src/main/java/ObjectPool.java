/** A pool of reusable objects; the game creates two and takes nothing from them yet. */
public class ObjectPool {
}
