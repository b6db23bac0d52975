// Stand-in for Minecraft's MouseHandler, written from Juke's calls; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

/** Mouse input in window pixels, handed to the current screen in GUI units. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    /** The held button, or -1. */
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }

    /** A button went down (GLFW_PRESS) or up (GLFW_RELEASE); no click counts as a double click. */
    public void onButton(long handle, MouseButtonInfo button, int action) {
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(minecraft.getWindow()),
                getScaledYPos(minecraft.getWindow()), button);
        if (action == GLFW.GLFW_PRESS) {
            activeButton = button.button();
            if (screen != null) screen.mouseClicked(event, false);
        } else {
            activeButton = -1;
            if (screen != null) screen.mouseReleased(event);
        }
    }

    /** The pointer moved to x, y (window pixels); with a button held the screen sees a drag. */
    public void onMove(long handle, double x, double y) {
        Window window = minecraft.getWindow();
        double scale = (double) window.getGuiScaledWidth() / window.getWidth();
        double dx = (x - xpos) * scale;
        double dy = (y - ypos) * scale;
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen != null && activeButton >= 0)
            screen.mouseDragged(new MouseButtonEvent(getScaledXPos(window), getScaledYPos(window),
                    new MouseButtonInfo(activeButton, 0)), dx, dy);
    }

    /** The wheel turned: vertical steps, positive away from the user. */
    public void onScroll(long handle, double horizontal, double vertical) {
        Screen screen = minecraft.gui.screen();
        if (screen != null)
            screen.mouseScrolled(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), horizontal, vertical);
    }

    /** The GUI-scaled pointer position, rounded. */
    public int guiX() {
        return (int) getScaledXPos(minecraft.getWindow());
    }

    public int guiY() {
        return (int) getScaledYPos(minecraft.getWindow());
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /** Captures the pointer for turning the view (only in a world with no screen). */
    public void grabMouse() {
        if (minecraft.level != null && minecraft.gui.screen() == null) mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
