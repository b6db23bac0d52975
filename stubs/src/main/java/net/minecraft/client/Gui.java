// Stand-in for Minecraft's Gui, written from Juke's calls; not the game's code.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;

/** Holds the current screen and the chat. Each screen change prints {@code [screen] ClassName}. */
public final class Gui {
    private final Minecraft minecraft;
    private final ChatListener chatListener = new ChatListener();
    private Screen screen;

    Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Replaces the current screen; null closes it (back to the world, or the title screen outside one). */
    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) next = new net.minecraft.client.gui.screens.TitleScreen();
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            minecraft.mouseHandler.releaseMouse();
        } else {
            minecraft.mouseHandler.grabMouse();
        }
        System.out.println("[screen] " + (next == null ? "none" : next.getClass().getSimpleName()));
    }

    /** The loading overlay; none is ever shown. */
    public Overlay overlay() {
        return null;
    }

    public ChatListener chatListener() {
        return chatListener;
    }
}
