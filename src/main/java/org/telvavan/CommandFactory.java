/*
 * Builds a Command from a single command-line string.
 */
package org.telvavan;

public interface CommandFactory {
    public Command createCommand(String arg);
}
