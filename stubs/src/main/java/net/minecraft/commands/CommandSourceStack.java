// Stand-in for Minecraft's CommandSourceStack, written from Juke's calls; not the game's code.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: a player, or the console (no player); with a permission level 0..4. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player running the command; null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw CommandSyntaxException.of("A player is required to run this command here");
        }
        return player;
    }

    /** Where the command runs: the player's position, or the origin for the console. */
    public Vec3 getPosition() {
        return player == null ? Vec3.ZERO : player.position();
    }

    public String getTextName() {
        return player == null ? "Server" : player.getScoreboardName();
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Tells the sender; a broadcast success is also logged on the console. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        if (player == null) {
            System.out.println("[console] " + text.getString());
            return;
        }
        player.sendSystemMessage(text);
        if (broadcastToAdmins) {
            System.out.println("[server] [" + getTextName() + ": " + text.getString() + "]");
        }
    }

    public void sendFailure(Component message) {
        if (player == null) {
            System.out.println("[console] " + message.getString());
        } else {
            player.sendSystemMessage(message);
        }
    }
}
