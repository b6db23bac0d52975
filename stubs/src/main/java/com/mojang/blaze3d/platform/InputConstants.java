// Stand-in for Minecraft's InputConstants, written from Juke's calls; not the game's code.
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;

/** Input keys. Keyboard codes are GLFW key codes (65 A, 257 Enter, 256 Escape, ...). */
public final class InputConstants {
    /** The code of an unbound key. */
    public static final int UNKNOWN_CODE = -1;

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public enum Type {
        KEYBOARD;

        public Key getOrCreate(int code) {
            return new Key(code);
        }
    }

    /** One keyboard key; keys of the same code are equal. */
    public record Key(int value) {
        /** A short English name, e.g. "A", "Enter", "F5". */
        public String name() {
            if (value == UNKNOWN_CODE) return "Not bound";
            if ((value >= 65 && value <= 90) || (value >= 48 && value <= 57)) return String.valueOf((char) value);
            if (value >= 290 && value <= 313) return "F" + (value - 289);
            return switch (value) {
                case 32 -> "Space";
                case 39 -> "'";
                case 44 -> ",";
                case 45 -> "-";
                case 46 -> ".";
                case 47 -> "/";
                case 59 -> ";";
                case 61 -> "=";
                case 91 -> "[";
                case 93 -> "]";
                case 256 -> "Escape";
                case 257 -> "Enter";
                case 258 -> "Tab";
                case 259 -> "Backspace";
                case 261 -> "Delete";
                case 262 -> "Right";
                case 263 -> "Left";
                case 264 -> "Down";
                case 265 -> "Up";
                case 335 -> "Keypad Enter";
                case 340 -> "Left Shift";
                case 341 -> "Left Control";
                case 342 -> "Left Alt";
                default -> "Key " + value;
            };
        }
    }
}
