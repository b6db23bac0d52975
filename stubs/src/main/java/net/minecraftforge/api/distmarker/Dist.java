// Stand-in for Forge's Dist, written from Juke's calls; not Forge's code.
package net.minecraftforge.api.distmarker;

/** Which program runs: the game client or a dedicated server. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
