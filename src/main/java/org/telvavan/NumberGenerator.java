package org.telvavan;

/**
 * Interface for number generation.  This way we can control the randomness
 * experienced across renderers, and substitute a different generator in tests.
 *
 */
interface NumberGenerator {

    /**
     * Gets next random double < 1.
     *
     * @return The next double between 0 and 1.
     */
    public double getNextDouble();

}
