// Stand-in for Minecraft's ServerPlayer, written from Juke's calls; not the game's code.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A player logged in to the server; its UUID is the offline-mode one derived from the name. */
public class ServerPlayer extends Entity {
    /** The player's link to its client; null for a player without one. */
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.server = server;
        setPos(0.5, Level.GROUND, 0.5);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Moves the player; {@code relatives} is ignored (coordinates are absolute). */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives,
                              float yaw, float pitch, boolean setCamera) {
        setLevel(level);
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        System.out.printf("[server] %s moved to %.1f %.1f %.1f%n", getScoreboardName(), x, y, z);
        return true;
    }

    /** Shows the text in the player's chat. */
    public void sendSystemMessage(Component message) {
        System.out.println("[chat to " + getScoreboardName() + "] " + message.getString());
        if (connection != null) {
            connection.getConnection().sendSystemMessage(message);
        }
    }

    /** A command source acting as this player, at level 4 for operators and 0 otherwise. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getPlayerList().isOp(getScoreboardName()) ? 4 : 0);
    }
}
