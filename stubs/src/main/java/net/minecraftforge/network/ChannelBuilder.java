// Stand-in for Forge's ChannelBuilder, written from Juke's calls; not Forge's code.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

/** Names and creates a network channel. */
public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /** Both sides run the same build, so the version is not checked. */
    public ChannelBuilder networkProtocolVersion(int version) {
        return this;
    }

    /** Creates the channel and registers it on this side. */
    public SimpleChannel simpleChannel() {
        SimpleChannel channel = new SimpleChannel(name);
        NetworkRegistry.register(channel);
        return channel;
    }
}
