package net.syretra.game.serflings.i18n;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

/**
 * Supported languages.
 */
public enum Language
{
	/** English. */
	@JsonProperty("en")
	ENGLISH(Locale.ENGLISH, "English"), //$NON-NLS-1$
	/** German. */
	@JsonProperty("de")
	GERMAN(Locale.GERMAN, "Deutsch"), //$NON-NLS-1$
	/** Spanish. */
	@JsonProperty("es")
	SPANISH(new Locale("es"), "Espa\u00f1ol"), //$NON-NLS-1$ //$NON-NLS-2$
	/** French. */
	@JsonProperty("fr")
	FRENCH(Locale.FRENCH, "Fran\u00e7ais"), //$NON-NLS-1$
	/** Polish. */
	@JsonProperty("pl")
	POLISH(new Locale("pl"), "Polski"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The JSON names come from the JsonProperty annotations, while fromCode matches languageCode,
	 * which is taken from the locale.
	 */
	private final Locale locale;
	private final String languageCode;
	private final String displayName;

	/**
	 * Creates new {@link Language}.
	 * 
	 * @param locale
	 *            this language's locale.
	 * @param displayName
	 *            the name to show to users.
	 */
	private Language(final Locale locale, final String displayName) {
		this.locale = locale;
		this.displayName = displayName;
		// Derived from the locale, e.g. "en" for Locale.ENGLISH, so the code always agrees with
		// getLocale().
		this.languageCode = locale.getLanguage();
	}

	/**
	 * Maps language code to language.
	 * <p>
	 * Language codes are ISO 639-1 codes.
	 * </p>
	 * 
	 * @param code
	 *            language code (e.g. 'en').
	 * @return found language, or {@code null} if no existing language matches
	 *         given code.
	 */
	public static Language fromCode(final String code) {
		// Comparison is exact and case-sensitive; a null or unknown code falls through and returns
		// null.
		for(final Language language : values()) {
			if(language.languageCode.equals(code)) {
				return language;
			}
		}
		return null;
	}

	/**
	 * Returns this language's locale.
	 * 
	 * @return this language's locale.
	 */
	public final Locale getLocale() {
		return locale;
	}

	/** This language's ISO 639-1 code (e.g. 'en'), as fromCode takes it. */
	public final String getCode() {
		return languageCode;
	}
}
