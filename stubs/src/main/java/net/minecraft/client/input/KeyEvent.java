// Stand-in for Minecraft's KeyEvent, written from Juke's calls; not the game's code.
package net.minecraft.client.input;

/** A key press or release; key is a USB HID usage number (4 A, 40 Enter, 41 Escape, ...). */
public record KeyEvent(int key, int modifiers) {
    public static final int MOD_CONTROL = 2;
    /** The HID code of V. */
    private static final int KEY_V = 25;

    public boolean hasControlDown() {
        return (modifiers & MOD_CONTROL) != 0;
    }

    /** Control+V. */
    public boolean isPaste() {
        return key == KEY_V && hasControlDown();
    }
}
