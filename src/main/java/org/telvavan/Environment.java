package org.telvavan;

/**
 * Controls global state within this application.  This is useful in certain cases for setting a state when it cannot
 * be passed to a certain class directly.
 */
public class Environment {
    /**
     * Static and neither volatile nor synchronized: one flag for the whole process. Set it before
     * other threads read it, or they may not see the change.
     */
    private static boolean testing = false;

    public static void setTesting(boolean testing) {
        Environment.testing = testing;
    }

    /**
     * Gives the state of whether or not the application is in testing mode.
     *
     * @return True if application is in test mode.  False otherwise.
     */
    public static boolean isTesting() {
        return testing;
    }
}
