package dev.juke.server;

import dev.juke.chart.Chart;
import dev.juke.game.Instrument;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One lobby: its members in join order, the chosen song and the match options. */
final class Lobby {
    /** A member and the instrument they play. */
    record Member(UUID id, String name, Instrument instrument) {}

    final String code;
    final UUID admin;
    /** Join order is kept; clients list the members in this order. */
    final Map<UUID, Member> members = new LinkedHashMap<>();
    /** The chosen song, or null while none is picked. */
    Chart chart;
    int restartLimit = MatchConfig.DEFAULT.restartLimit();
    boolean saveScoreOnLeave = MatchConfig.DEFAULT.saveScoreOnLeave();
    boolean teleportFormation = MatchConfig.DEFAULT.teleportFormation();
    boolean matchActive;

    Lobby(String code, UUID admin) {
        this.code = code;
        this.admin = admin;
    }

    boolean isAdmin(UUID id) {
        return admin.equals(id);
    }

    /** Drops the chosen song when a reload removed it; true if it was dropped. */
    boolean retainChart(Set<String> chartIds) {
        if (chart == null || chartIds.contains(chart.id())) return false;
        chart = null;
        return true;
    }
}
