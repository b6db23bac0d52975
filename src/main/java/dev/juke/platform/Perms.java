package dev.juke.platform;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Who counts as a game master: permission level 2 or more, as for the game's own cheat commands. */
public final class Perms {
    private static final int GAMEMASTER_LEVEL = 2;

    private Perms() {}

    public static boolean gamemaster(CommandSourceStack source) {
        return source.hasPermission(GAMEMASTER_LEVEL);
    }

    public static boolean gamemaster(ServerPlayer player) {
        return gamemaster(player.createCommandSourceStack());
    }
}
