/*
 * Loads .properties bundles as UTF-8 text, runs every value through an AccentStripper one
 * character at a time, and wraps the result in a MapResourceBundle. newBundle is the only
 * override. The reload flag picks between an uncached URL connection and a plain class loader
 * stream. Any other format, or a missing resource, yields null.
 */
package net.syretra.engine.core.i18n.bundle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import lombok.SneakyThrows;
import net.syretra.engine.core.i18n.text.AccentStripper;

/**
 * Custom ResourceBundle.Control that reads .properties bundles as UTF-8 and passes every
 * value through an AccentStripper. Other formats yield no bundle.
 */
public final class BundleControl extends ResourceBundle.Control {

    private AccentStripper stripper;


    /**
     * Instantiates the control with default alphabets.
     */
    public BundleControl() {
        // With both null the alphabet is empty, so every character but a space maps to the
        // fallback space; "Héllo" becomes five spaces.
        this(null, null);
    }


    /**
     * Instantiates the control with custom alphabets.
     *
     * @param basicAlphabet      alphabet used as whitelist of allowed characters
     * @param extendedAlphabet   replacement used for characters that cannot be resolved, a space when {@code null}
     */
    public BundleControl(String basicAlphabet, String extendedAlphabet) {
        this.stripper = new AccentStripper(basicAlphabet, extendedAlphabet);
    }


    @Override
    @SneakyThrows
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) {
        // Null arguments are rejected before any lookup; reload may take either value.
        if (baseName == null || locale == null || format == null || loader == null) throw new NullPointerException();

        ResourceBundle bundle = null;
        if (format.equals("java.properties")) {
            // For base "a.b.msg" and Locale.FRANCE this yields "a/b/msg_fr_FR.properties".
            String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
            InputStream stream = null;

            if (reload) {
                URL url = loader.getResource(resourceName);
                if (url != null) {
                    URLConnection connection = url.openConnection();
                    if (connection != null) {
                        // Skipping the connection cache makes a reload read the current resource
                        // rather than content cached by an earlier open.
                        connection.setUseCaches(false);
                        stream = connection.getInputStream();
                    }
                }
            } else {
                stream = loader.getResourceAsStream(resourceName);
            }

            if (stream != null) {
                // Closing the reader also closes the stream from either branch; reading through an
                // explicit UTF-8 reader avoids the ISO-8859-1 default that Properties uses for raw
                // streams.
                try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    Properties properties = new Properties();
                    properties.load(reader);

                    HashMap<String, String> map = new HashMap<>();
                    for (String key : properties.stringPropertyNames()) {
                        String value = properties.getProperty(key);
                        String stripped;
                        if (value == null) {
                            stripped = null;
                        } else {
                            // replace each character on its own
                            StringBuilder builder = new StringBuilder(value.length());
                            for (int i = 0; i < value.length(); i++) {
                                // Each char may become several, so lengths can change: 'œ' alone
                                // may give "oe".
                                builder.append(stripper.strip(value.charAt(i)));
                            }
                            stripped = builder.toString();
                        }
                        map.put(key, stripped);
                    }

                    // Keys stay as loaded; only the values are stripped.
                    bundle = new MapResourceBundle(map);
                }
            }
        }
        return bundle;
    }

}
