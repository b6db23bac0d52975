// Stand-in for Forge's Event, written from Juke's calls; not Forge's code.
package net.minecraftforge.eventbus.api;

/** Something posted on an event bus. */
public class Event {
}
