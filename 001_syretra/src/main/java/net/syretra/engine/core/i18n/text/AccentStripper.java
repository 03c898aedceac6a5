package net.syretra.engine.core.i18n.text;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Objects;

/**
 * Strips diacritics from accented characters so they fit a given alphabet.
 * Primary mode uses NFKD decomposition to drop combining marks. A small explicit map
 * handles ligatures and precomposed glyphs NFKD does not decompose. Characters that
 * resolve to a full replacement string recurse through {@link #stripChar(char, boolean, int)}
 * so each piece goes through the case variant lookup.
 * <p>
 * Input characters are checked against the alphabet passed into the constructor; characters
 * that cannot be resolved to it are replaced by the fallback string, a space by default.
 */
public final class AccentStripper {

    // precomposed or ligature characters that NFKD does not decompose
    private static final HashMap<Character, String> replacements = new HashMap<>();

    static {
        replacements.put('œ', "oe"); replacements.put('Œ', "OE");
        replacements.put('æ', "ae"); replacements.put('Æ', "AE");
        replacements.put('ß', "ss");
        replacements.put('ø', "o");  replacements.put('Ø', "O");
        replacements.put('ð', "d");  replacements.put('Ð', "D");
        replacements.put('þ', "th"); replacements.put('Þ', "TH");
        replacements.put('¡', "!");  replacements.put('¿', "?");
        replacements.put('ł', "l");  replacements.put('Ł', "L");
    }

    private final String source;
    private final String fallback;


    /**
     * Instantiates stripper with a space as replacement for unresolvable characters.
     */
    public AccentStripper(String source) {
        this(source, " ");
    }


    /**
     * Instantiates stripper with a source alphabet used for case-insensitive whitelist lookup.
     *
     * @param constraint     alphabet of accepted characters, empty if null
     * @param substitute    string to substitute for input not in whitelist. Space provided if null
     */
    public AccentStripper(String constraint, String substitute) {
        this.source = Objects.requireNonNullElse(constraint, "");
        this.fallback = Objects.requireNonNullElse(substitute, " ");
    }


    /**
     * Returns the replacement for one character, using the fallback when nothing resolves.
     */
    public String strip(char ch) {
        return stripChar(ch, true, 0);
    }


    private String stripChar(char ch, boolean allowSpaceFallback, int depth) {
        // Each pass through stripWithReplacement adds one level of depth. Past 10 this returns
        // null, which callers treat as unresolved.
        if (depth > 10) return null; // guard against runaway recursion

        // A space is always kept, even when the alphabet does not contain it.
        if (ch == ' ') return String.valueOf(ch);

        // Checked first, so a character already in the alphabet is never decomposed.
        String variant = lookupCaseVariant(ch);
        if (variant != null) return variant;

        /********************************************************************************************
         * Let's start with normalization (NFKD)
         */
        // Decompose into base characters and combining marks, then drop the marks.
        String normal = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFKD);
        // Example: 'é' gives "e" plus a combining acute accent, and removing \p{M} leaves "e".
        // Compatibility forms also decompose, so 'ﬁ' gives "fi".
        String stripped = normal.replaceAll("\\p{M}", "");

        // An empty result or an unchanged character means normalization gave nothing to recurse
        // on.
        if (!stripped.isEmpty() && !stripped.equals(String.valueOf(ch))) {
            String stripResult = stripWithReplacement(ch, stripped, depth);
            if (stripResult != null) return stripResult;
        }

        /********************************************************************************************
         * If normalization did not resolve the character, we try manual replacement dict (see above)
         */
        String replacement = replacements.get(ch);
        if (replacement != null) {
            String replacementResult = stripWithReplacement(ch, replacement, depth);
            if (replacementResult != null) return replacementResult;
        }

        /********************************************************************************************
         * Otherwise, if nothing has resolved and it is allowed, the fallback string is returned
         */
        if (allowSpaceFallback) return fallback;
        return null;
    }


    /**
     * Resolves each char of the replacement against the alphabet. Unresolved pieces become the
     * fallback, but only if at least one piece resolved. Otherwise this returns null and the
     * caller tries the next stage. Example with a lowercase-only alphabet: 'Œ' gives "OE", which
     * resolves to "oe".
     */
    private String stripWithReplacement(char original, String replacement, int depth) {
        String[] chunks = new String[replacement.length()];
        boolean hasContent = false;

        for (int i = 0; i < replacement.length(); i++) {
            char subchar = replacement.charAt(i);
            // Skipping the original char prevents immediate self-recursion.
            if (subchar == original) {
                chunks[i] = null;
            } else {
                chunks[i] = stripChar(subchar, false, depth + 1);
                if (chunks[i] != null) {
                    hasContent = true;
                }
            }
        }
        if (!hasContent) return null;

        StringBuilder result = new StringBuilder();
        for (String chunk : chunks) {
            if (chunk == null) result.append(fallback);
            else result.append(chunk);
        }
        return result.toString();
    }


    /**
     * Checks the source alphabet for the character and its case variants.
     */
    private String lookupCaseVariant(char ch) {
        // Exact case is tried first, so an alphabet holding both cases keeps the input's case.
        // Otherwise the other case is returned, for example 'E' gives "e" for a lowercase
        // alphabet.
        if (isInSource(ch)) return String.valueOf(ch);

        char up = Character.toUpperCase(ch);
        if (up != ch && isInSource(up)) return String.valueOf(up);

        char low = Character.toLowerCase(ch);
        if (low != ch && isInSource(low)) return String.valueOf(low);

        return null;
    }


    private boolean isInSource(char ch) {
        if (source.indexOf(ch) >= 0) return true;
        return false;
    }

}
