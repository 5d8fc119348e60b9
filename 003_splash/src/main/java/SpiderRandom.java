import java.util.Random;

public class SpiderRandom extends Random {
    
       /**
         * Returns a random integer from 0 (inclusive) to n (exclusive).
         */
    public int nextInt(int n) {
	if (n <= 0)
	    throw new IllegalArgumentException("n must be positive");

	// A power-of-two bound takes the high bits directly.
	if ((n & -n) == n)  // i.e., n is a power of 2
	    return (int)((n * (long)next(31)) >> 31);

	int bits, val;
	// Rejects draws from the last partial block, which show up as int overflow, so every value
	// below n is equally likely.
	do {
	    bits = next(31);
	    val = bits % n;
	} while(bits - val + (n-1) < 0);
	return val;
    } 
}
