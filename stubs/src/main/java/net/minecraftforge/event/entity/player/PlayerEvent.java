// Stand-in for Forge's PlayerEvent, written from Juke's calls; not Forge's code.
package net.minecraftforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** An event about a player on the server. */
public class PlayerEvent extends Event {
    private final ServerPlayer player;

    public PlayerEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getEntity() {
        return player;
    }

    /** Fired when a player leaves the server (disconnect, or the server stopping). */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(ServerPlayer player) {
            super(player);
        }
    }
}
