// Stand-in for Minecraft's Window, written from Juke's calls; not the game's code.
package com.mojang.blaze3d.platform;

/** The game window: 1920x1080 pixels at GUI scale 2, so screens are 960x540. It has no real surface. */
public final class Window {
    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;
    private static final int GUI_SCALE = 2;

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public int getGuiScale() {
        return GUI_SCALE;
    }

    public int getGuiScaledWidth() {
        return WIDTH / GUI_SCALE;
    }

    public int getGuiScaledHeight() {
        return HEIGHT / GUI_SCALE;
    }

    /** The native handle input events carry. */
    public long handle() {
        return 1L;
    }
}
