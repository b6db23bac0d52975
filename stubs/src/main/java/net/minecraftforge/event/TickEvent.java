// Stand-in for Forge's TickEvent, written from Juke's calls; not Forge's code.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** Fired at the end of each game tick (Juke listens to no start-of-tick events, so none are fired). */
public class TickEvent extends Event {
    public enum Phase { END }

    public final Phase phase = Phase.END;

    /** A server tick. */
    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        public ServerTickEvent(MinecraftServer server) {
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }
    }

    /** A client tick. */
    public static class ClientTickEvent extends TickEvent {
    }
}
