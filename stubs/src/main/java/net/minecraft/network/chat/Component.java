// Stand-in for Minecraft's Component, written from Juke's calls; not the game's code.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.function.UnaryOperator;

import net.minecraft.locale.Language;

/**
 * A chat text: a literal string, or a translation key with arguments that {@link #getString()}
 * resolves through {@link Language}.
 */
public final class Component implements Message, FormattedText {
    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args.clone());
    }

    /** The translation key; null for a literal. */
    public String key() {
        return key;
    }

    /** The translation arguments (empty for a literal). */
    public Object[] args() {
        return args.clone();
    }

    @Override
    public String getString() {
        return key == null ? text : Language.getInstance().translate(key, args);
    }

    /** The stand-in draws every text in one font, so the style is not kept. */
    public Component withStyle(UnaryOperator<Style> change) {
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }
}
