// Stand-in for Minecraft's ClientPacketListener, written from Juke's calls; not the game's code.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;

/** The client's side of its connection to a server, and the player list it knows. */
public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    /** Replaces the player list with the server's. */
    public void setPlayers(List<String> names) {
        players.clear();
        for (String name : names) addPlayer(new PlayerInfo(PlayerInfo.Profile.offline(name)));
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    /** Sends a chat command (without its slash) to the server. */
    public void sendCommand(String command) {
        connection.sendCommand(command);
    }
}
