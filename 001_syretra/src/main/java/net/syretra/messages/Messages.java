package net.syretra.messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import net.syretra.engine.core.i18n.bundle.BundleControl;

/**
 * Provide convenient access to a message bundle
 * 
 *
 */
public final class Messages {
	
	private static BundleControl customBundle;
	private static Locale locale;
	
	/** ResourceBundles to pull resources from */
	private static final ArrayList bundles = new ArrayList();
	
	static {
		// Start with the default locale and the base bundle
		reloadBundles(Locale.getDefault(), null, null);
		// Must follow reloadBundles, which sets the locale that getBundle needs; bundles is
		// initialized above this block, so its loop finds an empty list.
		addBundle("messages-base");
	}


	/**
	 * Get a message from my bundle optionally replacing arguments
	 * @param key Key
	 * @param args Arguments
	 * @return Translated string
	 */
	public static String get(String key, Object... args) {
		if (key == null) {
			return null;
		}
		
		if (key.isEmpty()) {
			return "";
		}
		
		String result = null;
		
		// Loop through all bundles; a later match replaces an earlier one
		Iterator iterator = bundles.iterator();
		while (iterator.hasNext()) {
			ResourceBundle rb = (ResourceBundle) iterator.next();
			if (rb.containsKey(key)) {
				
				// Grab the value
				result = rb.getString(key);
				
				// If we have any arguments, then perform the substitution
				if (! (args.length <= 0)) {
					// Formatting runs only when arguments are passed, so quotes and braces are
					// otherwise returned as written.
					MessageFormat format = new MessageFormat(result, rb.getLocale());
					result = format.format(args);
				}
			}
		}
		
		// Check for error
		if (result == null) {
			// A missing key yields the key in brackets, such as "[title]", instead of null.
			return "[" + key + "]";
		}
		
		return result;
	}

	/**
	 * Load text bundles
	 * @param locale Locale
	 */
	public static void setLocale(Locale locale) {
		reloadBundles(locale, null, null);
	}
	
	public static void setLocale(Locale locale, String name) {
		// name becomes the BundleControl path; once set, it stays in use for later
		// setLocale(locale) calls as well.
		reloadBundles(locale, name, null);
	}

	/** The same for a language code such as "en". */
	public static void setLocale(String language, String name) {
		setLocale(new Locale(language), name);
	}

	/**
	 * Load text bundles
	 * @param locale Locale
	 */
	private static void reloadBundles(Locale locale, String filepath, String file) {
		// Fill locale
		Messages.locale = locale;
		
		// If we're setting up custom control, set it up now
		if (filepath != null) {
			Messages.customBundle = new BundleControl(filepath, null);
		}
		
		// Expire all references before reattaching to new bundle
		ResourceBundle.clearCache();
		
		// Attempt to reload any existing loaded bundles
		for (int i=0; i < bundles.size(); i++) {
			ResourceBundle bundle = (ResourceBundle) bundles.get(i);
			ResourceBundle reloaded;
			
			if (customBundle != null) {
				reloaded = ResourceBundle.getBundle(
					bundle.getBaseBundleName(),
					Messages.locale,
					customBundle
				);
			} else {
				reloaded = ResourceBundle.getBundle(
					bundle.getBaseBundleName(),
					Messages.locale
				);
			}
			bundles.set(i, reloaded);
		}
	}

	/**
	 * Add another bundle
	 * @param name Name
	 */
	public static void addBundle(String name) {
		ResourceBundle bundle;
		
		if (customBundle != null) {
			bundle = ResourceBundle.getBundle(
				name,
				locale,
				customBundle
			);
		} else {
			bundle = ResourceBundle.getBundle(
				name,
				locale
			);
		}
		
		// Newer bundles go to the front; since get keeps the last match, a key in an earlier-added
		// bundle wins over the same key in a later one.
		bundles.add(0, bundle);
	}
	
	/**
	 * Split a string based on the bundle's tab markup
	 * @param tabbedText String with per-tab text
	 * @return Per-tab text
	 */
	public static String[] split(String tabbedText) {
		// Splits on the literal "[|]"; limit -1 keeps trailing empty parts, so "a[|]b[|]" gives
		// {"a", "b", ""}.
		return tabbedText.split("\\[\\|]", -1);
	}
}
