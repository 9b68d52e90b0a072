/*
 * Chooses the Command implementation from the first word of the command string.
 */
package org.telvavan;

public class CommandFactoryImpl implements CommandFactory {
    public Command createCommand(String arg) {
        String[] command = arg.split(" +");

        // The first space-separated word decides: "a.b.Main x" contains a dot and runs as a Java
        // class, while "ls -l" goes to the shell.
        if (command[0].contains(".")) {
            return new JavaClassExecution(arg);
        }

        return  new ShellProcessCommand(arg);
    }
}
