// Stand-in for Minecraft's KeyMapping, written from Juke's calls; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A named, rebindable key. The game counts a press of a mapping when its key goes down with no
 * screen open.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int defaultKeyCode, Category category) {
        this.name = name;
        this.key = InputConstants.Type.KEYBOARD.getOrCreate(defaultKeyCode);
        ALL.put(name, this);
        resetMapping();
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.value() == InputConstants.UNKNOWN_CODE;
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(KeyEvent event) {
        return key.value() == event.key() && !isUnbound();
    }

    /** The bound key's name, e.g. "A". */
    public Component getTranslatedKeyMessage() {
        return Component.literal(key.name());
    }

    /** True once for each press since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Counts a press for every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) mapping.clickCount++;
    }

    /** Forgets pending presses. */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) mapping.clickCount = 0;
    }

    /** Rebuilds the key lookup after bindings change. */
    public static void resetMapping() {
        BY_KEY.clear();
        for (KeyMapping mapping : ALL.values())
            BY_KEY.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
    }

    /** A group of mappings in the controls list. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
