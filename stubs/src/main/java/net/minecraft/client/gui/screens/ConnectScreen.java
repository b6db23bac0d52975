// Stand-in for Minecraft's ConnectScreen, written from Juke's calls; not the game's code.
package net.minecraft.client.gui.screens;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import juke.host.Link;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.NetworkRegistry;

/**
 * Shown while connecting to a server over the launcher's link. On success the client enters the
 * world; on failure it goes back to the parent screen.
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile String status = "Connecting to the server...";

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting"));
        this.parent = parent;
    }

    /** Shows the screen and connects in the background; the last argument is unused. */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, Object transferState) {
        // Unlike the game's connect screen, which has a Cancel button, this stub adds none, so a
        // connection attempt cannot be abandoned from here; the server data and quick-play flag
        // also go unused, and only the address reaches the connection thread.
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.gui.setScreen(screen);
        Thread.ofPlatform().daemon().name("client-connection")
                .start(() -> screen.connect(minecraft, address));
    }

    private void connect(Minecraft minecraft, ServerAddress address) {
        Link link;
        Connection connection;
        try {
            link = Link.connect(address.getHost(), address.getPort());
            connection = new Connection(link, minecraft);
            link.send(Link.Type.LOGIN, minecraft.getUser(), null);
            connection.sendChannels(NetworkRegistry.channelIds());
            status = "Logging in...";
            Link.Frame answer = link.read();
            if (answer.type() != Link.Type.CHANNELS) {
                link.close();
                fail(minecraft, answer.type() == Link.Type.DISCONNECT ? answer.text() : "Unexpected " + answer.type());
                return;
            }
            connection.setRemoteChannels(Link.parseChannelList(answer.text()));
        } catch (IOException ex) {
            fail(minecraft, "Could not connect: " + ex.getMessage());
            return;
        }
        minecraft.execute(() -> minecraft.joinWorld(connection));
        read(minecraft, link, connection);
    }

    /** Handles the server's frames until the link closes, then leaves the world. */
    private static void read(Minecraft minecraft, Link link, Connection connection) {
        String reason = "Connection lost";
        try {
            while (true) {
                Link.Frame frame = link.read();
                switch (frame.type()) {
                    case SYSTEM -> {
                        Component message = Link.fromJson(frame.text());
                        minecraft.execute(() -> minecraft.gui.chatListener().handleSystemMessage(message, false));
                    }
                    case PAYLOAD -> NetworkRegistry.receive(connection, Identifier.parse(frame.text()), frame.data());
                    case CHANNELS -> connection.setRemoteChannels(Link.parseChannelList(frame.text()));
                    case PLAYERS -> {
                        List<String> names = frame.text().isEmpty() ? List.of() : List.of(frame.text().split("\n"));
                        minecraft.execute(() -> {
                            var current = minecraft.getConnection();
                            if (current != null && current.getConnection() == connection) current.setPlayers(names);
                        });
                    }
                    case DISCONNECT -> reason = frame.text();
                    default -> { }
                }
            }
        } catch (EOFException ex) {
            // The server closed the link.
        } catch (IOException | RuntimeException ex) {
            if (!link.isClosed()) reason = "Connection lost: " + ex;
        }
        link.close();
        String why = reason;
        minecraft.execute(() -> {
            var current = minecraft.getConnection();
            if (current != null && current.getConnection() == connection) minecraft.disconnect(why);
        });
    }

    private void fail(Minecraft minecraft, String reason) {
        minecraft.execute(() -> {
            System.out.println("[disconnected] " + reason);
            if (minecraft.gui.screen() == this) minecraft.gui.setScreen(parent);
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        String text = status;
        graphics.text(font, Component.literal(text), (width - font.width(text)) / 2, height / 2 - 4, 0xFFFFFFFF, false);
    }
}
