/*
 * Loads the game's message bundle in English and checks a plain lookup, a lookup with an argument,
 * splitting a text into its lines, and that a missing key comes back as the key in brackets
 * instead of an exception.
 */
package net.syretra.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The shipped bundles as the launcher loads them. */
class MessagesTest {

    @Test
    void gameTextsWithArgumentsLinesAndMissingKeys() {
        Messages.addBundle("messages-serflings");
        Messages.setLocale(Locale.ENGLISH);

        assertEquals("Screenshot saved", Messages.get("screenshot.confirm.prefix"));
        assertEquals("Mission 7", Messages.get("menu.mission", 7));
        assertArrayEquals(new String[] {"Do you really", "want to quit", "the game?"},
            Messages.split(Messages.get("window.exit")));
        assertEquals("[no.such.key]", Messages.get("no.such.key"));
    }
}
