/*
 * Carries a lobby's options into a match; DEFAULT has no lobby code, restartLimit -1 and no
 * instruments.
 */
package dev.juke.server;

import dev.juke.game.Instrument;

import java.util.Map;
import java.util.UUID;

/** Immutable match options selected in a lobby, or the defaults. */
record MatchConfig(String lobbyCode, int restartLimit, boolean saveScoreOnLeave,
                   boolean teleportFormation, UUID formationAnchor,
                   Map<UUID, Instrument> instruments) {
    static final MatchConfig DEFAULT = new MatchConfig(null, -1, true, false, null, Map.of());

    /**
     * Players missing from the map play GUITAR, as everyone does under DEFAULT.
     */
    Instrument instrumentOf(UUID player) { return instruments.getOrDefault(player, Instrument.GUITAR); }
}
