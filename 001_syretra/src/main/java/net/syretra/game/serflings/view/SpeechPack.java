/*
 * Lists the speech archive files and the languages each one serves; forLanguage maps a game
 * language to its pack, whose file name getFileName supplies.
 */
package net.syretra.game.serflings.view;

import net.syretra.game.serflings.i18n.Language;

public enum SpeechPack {
    ENGLISH_EU("spae.pa", new Language[]{Language.ENGLISH}), ENGLISH_US("spau.pa", new Language[0]), GERMAN("spad.pa", new Language[]{Language.GERMAN}), FRENCH("spaf.pa", new Language[]{Language.FRENCH});

    private String fileName;
    private Language[] languages;

    private SpeechPack(final String fileName, final Language[] languages) {
        this.fileName = fileName;
        this.languages = languages;
    }

    /**
     * Scans packs in declaration order and returns the first one that lists the language, so
     * ENGLISH gives ENGLISH_EU. ENGLISH_US lists no language and is never returned here, and a
     * language that no pack lists gives null.
     */
    public static SpeechPack forLanguage(final Language language) {
        SpeechPack[] packs;
        int packCount = (packs = values()).length;

        for(int packIdx = 0; packIdx < packCount; ++packIdx) {
            SpeechPack sp;
            Language[] langs;
            int langCount = (langs = (sp = packs[packIdx]).languages).length;

            for(int langIdx = 0; langIdx < langCount; ++langIdx) {
                Language lang;
                if ((lang = langs[langIdx]) == language) {
                    return sp;
                }
            }
        }

        return null;
    }

    public final String getFileName() {
        return this.fileName;
    }
}
