// Stand-in for Minecraft's ServerAddress, written from Juke's calls; not the game's code.
package net.minecraft.client.multiplayer.resolver;

/** A host and port. */
public record ServerAddress(String getHost, int getPort) {
    private static final int DEFAULT_PORT = 25565;

    /** Reads {@code host:port}; without a port, the default one. */
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        return colon < 0 ? new ServerAddress(text, DEFAULT_PORT)
                : new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }
}
