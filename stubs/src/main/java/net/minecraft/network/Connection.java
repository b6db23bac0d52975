// Stand-in for Minecraft's Connection, written from Juke's calls; not the game's code.
package net.minecraft.network;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import juke.host.Link;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * One side's end of a client-server link: what it sends goes out over the launcher's {@link Link};
 * what arrives is handled on {@code mainThread} (the server, or the client's execute queue).
 */
public class Connection {
    private final Link link;
    private final Executor mainThread;
    private volatile Set<Identifier> remoteChannels = Set.of();
    private volatile ServerPlayer player;

    public Connection(Link link, Executor mainThread) {
        this.link = link;
        this.mainThread = mainThread;
    }

    public Link link() {
        return link;
    }

    /** Where received payloads are handled. */
    public Executor mainThread() {
        return mainThread;
    }

    /** The channels the other side registered, as its login frame listed them. */
    public Set<Identifier> remoteChannels() {
        return remoteChannels;
    }

    public void setRemoteChannels(Collection<Identifier> channels) {
        remoteChannels = Set.copyOf(channels);
    }

    /** On the server: the player this connection belongs to; null on the client. */
    public ServerPlayer player() {
        return player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public void sendPayload(Identifier channel, byte[] data) {
        send(Link.Type.PAYLOAD, channel.toString(), data);
    }

    /** Lists this side's channels to the other side (part of the login). */
    public void sendChannels(Collection<Identifier> channels) {
        send(Link.Type.CHANNELS, Link.channelList(channels), null);
    }

    /** From the server: the names of the players online. */
    public void sendPlayers(List<String> names) {
        send(Link.Type.PLAYERS, String.join("\n", names), null);
    }

    /** From a client: a chat command line, without its slash. */
    public void sendCommand(String command) {
        send(Link.Type.COMMAND, command, null);
    }

    public void sendSystemMessage(Component message) {
        send(Link.Type.SYSTEM, Link.toJson(message), null);
    }

    /** Tells the other side why, then closes the link. */
    public void disconnect(Component reason) {
        send(Link.Type.DISCONNECT, reason.getString(), null);
        link.close();
    }

    /** A frame to a link that has gone is dropped: its reader is about to report the disconnect. */
    private void send(Link.Type type, String text, byte[] data) {
        try {
            link.send(type, text, data);
        } catch (IOException e) {
            link.close();
        }
    }
}
