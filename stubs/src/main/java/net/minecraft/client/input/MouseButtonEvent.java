// Stand-in for Minecraft's MouseButtonEvent, written from Juke's calls; not the game's code.
package net.minecraft.client.input;

/** A mouse button event at GUI-scaled coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
