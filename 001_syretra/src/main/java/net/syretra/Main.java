/*
 * Starts the program by handing the command-line arguments unchanged to the serflings Launcher.
 */
package net.syretra;

import net.syretra.game.serflings.Launcher;

public class Main {
    public static void main(String[] args) {
        Launcher.main(args);
    }
}
