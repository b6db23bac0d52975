// Stand-in for Forge's RegisterKeyMappingsEvent, written from Juke's calls; not Forge's code.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

/** Fired once on each mod's event bus while the client loads: the time to add key mappings to the game. */
public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** Adds the mapping to the game's controls (saved with the options). */
    public void register(KeyMapping mapping) {
        options.addKeyMapping(mapping);
    }
}
