// Stand-in for Minecraft's KeyEvent, written from Juke's calls; not the game's code.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key press or release; key is a GLFW key code (65 A, 257 Enter, 256 Escape, ...). */
public record KeyEvent(int key, int modifiers) {
    public boolean hasControlDown() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    /** Control+V. */
    public boolean isPaste() {
        return key == GLFW.GLFW_KEY_V && hasControlDown();
    }
}
