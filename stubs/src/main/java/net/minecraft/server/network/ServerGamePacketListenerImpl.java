// Stand-in for Minecraft's ServerGamePacketListenerImpl, written from Juke's calls; not the game's code.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

/** A logged-in player's side of its connection. */
public class ServerGamePacketListenerImpl {
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
