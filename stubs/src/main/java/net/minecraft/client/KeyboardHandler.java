// Stand-in for Minecraft's KeyboardHandler, written from Juke's calls; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard input and the clipboard. A key goes to the current screen; with no screen open, it
 * presses the key mappings bound to it.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    /** A key went down (GLFW_PRESS), repeated (GLFW_REPEAT) or up (GLFW_RELEASE). */
    public void keyPress(long handle, int action, KeyEvent event) {
        Screen screen = minecraft.gui.screen();
        if (action == GLFW.GLFW_RELEASE) {
            if (screen != null) screen.keyReleased(event);
        } else if (screen != null) {
            screen.keyPressed(event);
        } else if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(InputConstants.getKey(event));
        }
    }

    /** A character was typed; it goes to the current screen. */
    public void charTyped(long handle, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
