/*
 * Declares a runnable unit that returns a CommandOutput and may be killed.
 */
package org.telvavan;

public interface Command {
    public enum Status {SUCCESS, FAILURE, KILLED}

    public CommandOutput run(String in);

    public boolean kill();
}
