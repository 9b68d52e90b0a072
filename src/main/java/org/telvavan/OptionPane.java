package org.telvavan;

/**
 * OptionPane provides a way of notifying the user of something.  OptionPane is extremely useful in testing
 * because actual windows or notices to a user cannot occur during testing without the flooding graphics
 * and messing with a developer's mouse control.
 * 
 */
public interface OptionPane {


    /**
     * Displays a message.
     *
     * @param message The message to display to the user
     */
    public void showMessage(String message);


    /**
     * Retrieves a desired message when asking for user input.
     * 
     * @return The user provided message
     */
    public String getMessage();
}
