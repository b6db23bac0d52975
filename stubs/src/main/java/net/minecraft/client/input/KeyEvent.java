// Stand-in for Minecraft's KeyEvent, written from Juke's calls; not the game's code.
package net.minecraft.client.input;

/** A key press or release; key is a GLFW key code (65 A, 257 Enter, 256 Escape, ...). */
public record KeyEvent(int key, int modifiers) {
    public static final int MOD_CONTROL = 2;
    /** The GLFW code of V. */
    private static final int KEY_V = 86;

    public boolean hasControlDown() {
        return (modifiers & MOD_CONTROL) != 0;
    }

    /** Control+V. */
    public boolean isPaste() {
        return key == KEY_V && hasControlDown();
    }
}
