// Stand-in for Forge's ClientPlayerNetworkEvent, written from Juke's calls; not Forge's code.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The client joining or leaving a server, on the game event bus. */
public class ClientPlayerNetworkEvent extends Event {
    /** Fired when the client leaves the world, while its player and connection are still set. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
