// Stand-in for Minecraft's I18n, written from Juke's calls; not the game's code.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** Translations of the selected language (the texts of Juke's {@code en_us.json}). */
public final class I18n {
    private I18n() {
    }

    /** The key's text with args filled in; the key itself when unknown. */
    public static String get(String key, Object... args) {
        return Language.getInstance().translate(key, args);
    }
}
