package net.syretra.engine.core.i18n.bundle;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * ResourceBundle backed by a map of keys to values.
 */
public final class MapResourceBundle extends ResourceBundle {

    private final Map entries;


    /**
     * The map is kept as given, not copied.
     */
    MapResourceBundle(HashMap entries) {
        this.entries = entries;
    }


    /**
     * Gets a value for the supplied key from inside the bundle.
     *
     * @param key   the key to look for
     *
     * @return      the string value found, otherwise {@code null}
     */
    @Override
    protected Object handleGetObject(@NotNull String key) {
        // A null result makes ResourceBundle.getObject try the parent bundle and then throw
        // MissingResourceException.
        return entries.get(key);
    }


    @Override
    @NotNull
    public Enumeration getKeys() {
        // Lists only this bundle's own keys, not those of a parent.
        return Collections.enumeration(entries.keySet());
    }

}
