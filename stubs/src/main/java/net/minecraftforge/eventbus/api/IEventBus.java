// Stand-in for Forge's IEventBus, written from Juke's calls; not Forge's code.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Hands each posted event to the listeners that take its class. */
public interface IEventBus {
    /** Adds a listener for the event class its parameter names (e.g. {@code (ServerStartedEvent e) -> ...}). */
    <E extends Event> void addListener(Consumer<E> listener);

    <E extends Event> E post(E event);
}
