/*
 * Builds a string of n decimal digits, each drawn from ThreadLocalRandom. Leading zeros are kept,
 * as in 007, and an n of 0 or less gives an empty string.
 */
package utility.tools;

import java.util.concurrent.ThreadLocalRandom;

public class Math {
    /**
     * n random digits.
     */
    public static String random(int n) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < n; i++) {
            digits.append(ThreadLocalRandom.current().nextInt(10));
        }
        return digits.toString();
    }
}
