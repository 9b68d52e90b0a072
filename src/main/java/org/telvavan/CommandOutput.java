/*
 * Holds a command's collected text and its final status; the status stays null until it is set.
 */
package org.telvavan;

public class CommandOutput {


    /**
     * Starts empty so appendOutput works before any setOutput; setOutput stores the passed builder
     * in place of this one.
     */
    private StringBuilder output = new StringBuilder();

    private Command.Status status;


    public CommandOutput() {

    }


    public void setStatus(Command.Status status) {
        this.status = status;
    }


    public void setOutput(StringBuilder output) {
        this.output = output;
    }


    public Command.Status getStatus() {
        return status;
    }


    public String getOutput() {
        return output.toString();
    }

    public void appendOutput(String output) {
        this.output.append(output);
    }

}
