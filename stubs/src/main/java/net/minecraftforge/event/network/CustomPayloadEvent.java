// Stand-in for Forge's CustomPayloadEvent, written from Juke's calls; not Forge's code.
package net.minecraftforge.event.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** A channel payload that arrived; handlers get its {@link Context}. */
public class CustomPayloadEvent extends Event {
    private CustomPayloadEvent() {
    }

    /** Where a payload came from. */
    public static class Context {
        private final Connection connection;

        public Context(Connection connection) {
            this.connection = connection;
        }

        /** The player who sent it (on the server); null on the client. */
        public ServerPlayer getSender() {
            return connection.player();
        }

        public boolean isServerSide() {
            return connection.player() != null;
        }
    }
}
