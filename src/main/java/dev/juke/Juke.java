package dev.juke;

import dev.juke.platform.Platform;
import dev.juke.server.GameServer;

/** The common start of Juke!, on a client and on a dedicated server alike. */
public final class Juke {
    private Juke() {}

    /** Registers the network channel and joins the one game server to the loader's events. */
    public static void initialize() {
        Platform.registerChannel();
        GameServer games = new GameServer();
        Platform.onRegisterCommands(games::registerCommands);
        Platform.onServerStarted(games::attach);
        Platform.onServerStopping(server -> games.detach());
        Platform.onServerTick(server -> games.tick());
        Platform.onPlayerLoggedOut(games::disconnect);
        Platform.receive(games::receive);
    }
}
