package dev.juke.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Parent of Juke!'s own screens. None pauses the game, so a match, lobby or import keeps running
 * in singleplayer, and none gets the vanilla background: each paints its own veil, and the stage
 * shows the world unblurred behind the highway.
 */
public abstract class JukeScreen extends Screen {
    protected JukeScreen(Component title) {
        super(title);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
