// Part of the stand-in host: the launcher's dedicated server; not the game's code.
package juke.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;

/**
 * {@code server [--port P] [--op NAME]... [--vanilla] [--dir DIR]}: loads the mod (unless
 * {@code --vanilla}), creates the server (firing command registration), accepts clients on
 * 127.0.0.1:P (see {@link Link}) and runs the server until stdin ends or reads {@code stop}; every
 * other stdin line is a console command.
 */
final class ServerMode {
    private ServerMode() {
    }

    static void run(String[] args) throws Exception {
        int port = 25565;
        boolean vanilla = false;
        String dir = null;
        List<String> ops = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--op" -> ops.add(args[++i]);
                case "--vanilla" -> vanilla = true;
                case "--dir" -> dir = args[++i];
                default -> throw new IllegalArgumentException("Unknown server option " + args[i]);
            }
        }
        System.out.println("[server] game directory " + Launcher.useGameDir(dir));
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        if (!vanilla) {
            Launcher.loadMod(Launcher.MOD_CLASS);
        }
        MinecraftServer server = new MinecraftServer();
        ops.forEach(server.getPlayerList()::op);
        // Only the loopback address is bound, so clients on other machines cannot connect. A
        // dedicated Minecraft server with an empty server-ip setting listens on all interfaces
        // instead.
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("[server] listening on 127.0.0.1:" + listener.getLocalPort());
            Thread.ofPlatform().daemon().name("server-accept").start(() -> accept(server, listener));
            Thread.ofPlatform().daemon().name("server-console").start(() -> console(server));
            server.runServer();
        }
        System.out.println("[server] stopped");
    }

    private static void accept(MinecraftServer server, ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread.ofPlatform().daemon().name("server-client").start(() -> serve(server, socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void console(MinecraftServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String command = line.trim();
                if (command.equals("stop")) {
                    break;
                }
                if (!command.isEmpty()) {
                    server.execute(() -> server.getCommands()
                            .performPrefixedCommand(server.createCommandSourceStack(), command));
                }
            }
        } catch (IOException e) {
            System.out.println("[server] console closed: " + e);
        }
        server.halt();
    }

    /** Logs one client in, then handles its frames until it leaves. */
    private static void serve(MinecraftServer server, Socket socket) {
        try (Link link = new Link(socket)) {
            Link.Frame login = link.read();
            Link.Frame channels = link.read();
            Connection connection = new Connection(link, server);
            if (login.type() != Link.Type.LOGIN || channels.type() != Link.Type.CHANNELS
                    || !login.text().matches("[A-Za-z0-9_]{1,16}")) {
                connection.disconnect(Component.literal("Bad login"));
                return;
            }
            connection.setRemoteChannels(Link.parseChannelList(channels.text()));
            CompletableFuture<ServerPlayer> joined = new CompletableFuture<>();
            server.execute(() -> joined.complete(join(server, connection, login.text())));
            ServerPlayer player = joined.join();
            if (player == null) {
                connection.disconnect(Component.literal("A player named " + login.text() + " is already playing"));
                return;
            }
            try {
                handleFrames(server, connection, player);
            } finally {
                server.execute(() -> server.removePlayer(player));
            }
        } catch (IOException e) {
            System.out.println("[server] login failed: " + e);
        }
    }

    /** On the server thread: adds the player unless the name is taken (then null). */
    private static ServerPlayer join(MinecraftServer server, Connection connection, String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            return null;
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        player.connection = new ServerGamePacketListenerImpl(connection);
        connection.setPlayer(player);
        connection.sendChannels(NetworkRegistry.channelIds());
        server.addPlayer(player);
        return player;
    }

    private static void handleFrames(MinecraftServer server, Connection connection, ServerPlayer player) {
        String name = player.getScoreboardName();
        while (true) {
            Link.Frame frame;
            try {
                frame = connection.link().read();
            } catch (IOException e) {
                return;
            }
            switch (frame.type()) {
                case COMMAND -> server.execute(() -> {
                    System.out.println("[server] " + name + " issued server command: /" + frame.text());
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), frame.text());
                });
                case PAYLOAD -> {
                    try {
                        NetworkRegistry.receive(connection, Identifier.parse(frame.text()), frame.data());
                    } catch (RuntimeException e) {
                        System.out.println("[server] bad payload from " + name + ": " + e);
                    }
                }
                case DISCONNECT -> {
                    return;
                }
                default -> System.out.println("[server] unexpected " + frame.type() + " frame from " + name);
            }
        }
    }
}
