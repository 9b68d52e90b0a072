package org.telvavan;

/**
 * Random Generator for renderers.  This is separated to make testing easier
 * 
 */
public class RandomGenerator implements NumberGenerator {

    @Override
    public double getNextDouble() {
        // Returns values in [0, 1), as the NumberGenerator contract requires.
        return Math.random();
    }
}
