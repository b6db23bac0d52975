// Stand-in for Minecraft's ServerAddress, written from Juke's calls; not the game's code.
package net.minecraft.client.multiplayer.resolver;

/** A host and port. */
public record ServerAddress(String host, int port) {
    private static final int DEFAULT_PORT = 25565;

    /** Reads {@code host:port}; without a port, the default one. */
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        if (colon < 0) return new ServerAddress(text, DEFAULT_PORT);
        try {
            return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
        } catch (NumberFormatException ex) {
            return new ServerAddress(text, DEFAULT_PORT);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
