// Stand-in for Forge's PacketDistributor, written from Juke's calls; not Forge's code.
package net.minecraftforge.network;

import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/** Picks where a channel message goes. */
public final class PacketDistributor<T> {
    /** To one player's client. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            player -> player.connection == null ? null : player.connection.getConnection());
    /** From a client to the server it is connected to. */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(
            ignored -> NetworkRegistry.serverConnection());

    private final Function<T, Connection> resolve;

    private PacketDistributor(Function<T, Connection> resolve) {
        this.resolve = resolve;
    }

    public PacketTarget with(T argument) {
        return new PacketTarget(resolve.apply(argument));
    }

    public PacketTarget noArg() {
        return with(null);
    }

    /** A resolved destination; a null connection drops the message. */
    public record PacketTarget(Connection connection) {
    }
}
