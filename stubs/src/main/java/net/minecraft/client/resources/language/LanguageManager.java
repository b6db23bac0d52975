// Stand-in for Minecraft's LanguageManager, written from Juke's calls; not the game's code.
package net.minecraft.client.resources.language;

import net.minecraft.client.Options;

/** The selected game language (the options' {@code lang}, by default en_us). */
public final class LanguageManager {
    private final Options options;

    public LanguageManager(Options options) {
        this.options = options;
    }

    public String getSelected() {
        return options.languageCode;
    }
}
