// Stand-in for Minecraft's FramerateLimitTracker, written from Juke's calls; not the game's code.
package net.minecraft.client;

/** Notes input so an idle game could lower its frame rate; the stand-in draws at a fixed rate. */
public final class FramerateLimitTracker {
    public void onInputReceived() {
    }
}
