// Stand-in for Minecraft's TitleScreen, written from Juke's calls; not the game's code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The screen shown while not in a world. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        String name = "MINECRAFT (stand-in)";
        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2f, height / 4f);
        graphics.pose().scale(3);
        graphics.text(font, Component.literal(name), -font.width(name) / 2, 0, 0xFFFFFFFF, true);
        graphics.pose().popMatrix();
        String hint = "Not in a world";
        graphics.text(font, Component.literal(hint), (width - font.width(hint)) / 2, height / 2, 0xFFA0A0A0, false);
    }
}
