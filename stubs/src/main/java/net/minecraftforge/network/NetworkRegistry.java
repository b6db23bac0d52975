// Stand-in for Forge's network registry, written from Juke's calls; not Forge's code.
package net.minecraftforge.network;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;

/**
 * The channels registered on this side, as the launcher lists them to the other side and routes
 * arriving payloads to them; and, on a client, its connection to the server.
 */
public final class NetworkRegistry {
    private static final Map<Identifier, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static volatile Connection serverConnection;

    private NetworkRegistry() {
    }

    static void register(SimpleChannel channel) {
        if (CHANNELS.putIfAbsent(channel.getName(), channel) != null) {
            throw new IllegalStateException("Channel " + channel.getName() + " is already registered");
        }
    }

    public static Set<Identifier> channelIds() {
        return Set.copyOf(CHANNELS.keySet());
    }

    /** Hands a payload that arrived on the connection to its channel; one for an unknown channel is dropped. */
    public static void receive(Connection connection, Identifier channel, byte[] data) {
        SimpleChannel target = CHANNELS.get(channel);
        if (target != null) {
            target.receive(connection, data);
        }
    }

    /** On a client: its connection to the server (null when not connected), used by {@code SERVER} sends. */
    public static Connection serverConnection() {
        return serverConnection;
    }

    public static void setServerConnection(Connection connection) {
        serverConnection = connection;
    }
}
