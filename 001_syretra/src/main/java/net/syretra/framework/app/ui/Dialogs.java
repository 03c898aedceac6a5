package net.syretra.framework.app.ui;

import java.util.function.Supplier;

import javax.swing.JOptionPane;

/**
 * Modal message dialogs shown before the game window exists.
 */
public final class Dialogs {

    /**
     * Shows the message in an error dialog and returns once the user has closed it.
     */
    public static void showError(String message, Supplier<String> title) {
        JOptionPane.showMessageDialog(null, message, title.get(), JOptionPane.ERROR_MESSAGE);
    }
}
