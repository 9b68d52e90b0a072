/*
 * Shows messages in a modal Swing error dialog titled Alert with no parent; getMessage returns a
 * fixed string.
 */
package org.telvavan;

import javax.swing.JOptionPane;

public class OptionPaneImpl implements OptionPane {
    @Override
    public void showMessage(String message) {
        JOptionPane.showMessageDialog(null, message, "Alert", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public String getMessage() {
        return "not used";
    }
}
