package dev.juke.client;

import com.google.gson.JsonObject;

import dev.juke.game.Instrument;
import dev.juke.network.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The live lobby the client is in, rebuilt from each server message carrying its
 * whole state.
 */
public final class LobbySession {
    public final String code;
    /**
     * Compared against the local player's id to decide who sees admin controls.
     */
    public UUID admin;
    /** null when nothing is picked — the screen greys Start and shows "no song". */
    public String chartId, chartTitle, chartArtist;
    /** 0 ★ when nothing is picked; painted with {@link Ink#starRating} beside the title. */
    public int chartStars;
    public int restartLimit;
    public boolean saveScoreOnLeave, teleportFormation;

    public record Member(UUID id, String name, Instrument instrument, long totalPoints) {}

    /** In the order the server sent them. */
    public List<Member> members = List.of();

    public LobbySession(JsonObject message) {
        // The code is read once here and never changes; later messages do not update it.
        this.code = message.get("session").getAsString();
        apply(message);
    }

    /** Replaces the state with a fresh server message. */
    public void message(JsonObject message) { apply(message); }

    private void apply(JsonObject message) {
        // Each message must carry every field; a missing one throws and stops the update partway,
        // leaving earlier fields already changed.
        admin = UUID.fromString(message.get("admin").getAsString());
        restartLimit = message.get("restartLimit").getAsInt();
        saveScoreOnLeave = message.get("saveScoreOnLeave").getAsBoolean();
        teleportFormation = message.get("teleportFormation").getAsBoolean();
        // A message without chartId clears the song, so all four song fields are present together
        // or null together.
        if (message.has("chartId")) {
            chartId = message.get("chartId").getAsString();
            chartTitle = message.get("chartTitle").getAsString();
            chartArtist = message.get("chartArtist").getAsString();
            chartStars = message.get("chartStars").getAsInt();
        } else {
            // Null fields are what make LobbyScreen show "no song" and grey out Start.
            chartId = chartTitle = chartArtist = null;
            chartStars = 0;
        }
        List<Member> updated = new ArrayList<>();
        message.getAsJsonArray("members").forEach(element -> {
            JsonObject row = element.getAsJsonObject();
            updated.add(new Member(UUID.fromString(row.get("id").getAsString()),
                row.get("name").getAsString(), Instrument.valueOf(row.get("instrument").getAsString()),
                row.get("totalPoints").getAsLong()));
        });
        // Built fully before assignment so a failed row leaves the previous member list in place;
        // the copy is immutable.
        members = List.copyOf(updated);
    }

    /** Whether the local player is the admin (gates the admin-only controls). */
    public boolean isAdmin() {
        LocalPlayer player = Minecraft.getInstance().player;
        // No local player means not admin.
        return player != null && player.getUUID().equals(admin);
    }

    public void pickSong() { ClientConnection.send(Messages.message("lobby_pick_song", code)); }
    public void setInstrument(Instrument instrument) {
        JsonObject msg = Messages.message("lobby_set_instrument", code);
        msg.addProperty("instrument", instrument.name());
        ClientConnection.send(msg);
    }
    public void setConfig(int restartLimit, boolean saveScoreOnLeave, boolean teleportFormation) {
        JsonObject msg = Messages.message("lobby_set_config", code);
        msg.addProperty("restartLimit", restartLimit);
        msg.addProperty("saveScoreOnLeave", saveScoreOnLeave);
        msg.addProperty("teleportFormation", teleportFormation);
        ClientConnection.send(msg);
    }
    public void start() { ClientConnection.send(Messages.message("lobby_start", code)); }
    public void leave() { ClientConnection.send(Messages.message("lobby_leave", code)); }
}
