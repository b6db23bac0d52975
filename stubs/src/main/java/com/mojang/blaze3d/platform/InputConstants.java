// Stand-in for Minecraft's InputConstants, written from Juke's calls; not the game's code.
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;

/** Input keys. Keyboard codes are USB HID usage numbers (4 A, 40 Enter, 41 Escape, ...). */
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
            if (value >= 4 && value <= 29) return String.valueOf((char) ('A' + value - 4));
            if (value >= 30 && value <= 38) return String.valueOf((char) ('1' + value - 30));
            if (value >= 58 && value <= 69) return "F" + (value - 57);
            if (value >= 104 && value <= 115) return "F" + (value - 91);
            return switch (value) {
                case 39 -> "0";
                case 40 -> "Enter";
                case 41 -> "Escape";
                case 42 -> "Backspace";
                case 43 -> "Tab";
                case 44 -> "Space";
                case 45 -> "-";
                case 46 -> "=";
                case 47 -> "[";
                case 48 -> "]";
                case 51 -> ";";
                case 52 -> "'";
                case 54 -> ",";
                case 55 -> ".";
                case 56 -> "/";
                case 76 -> "Delete";
                case 79 -> "Right";
                case 80 -> "Left";
                case 81 -> "Down";
                case 82 -> "Up";
                case 88 -> "Keypad Enter";
                case 224 -> "Left Control";
                case 225 -> "Left Shift";
                case 226 -> "Left Alt";
                default -> "Key " + value;
            };
        }
    }
}
