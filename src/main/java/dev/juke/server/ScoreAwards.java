package dev.juke.server;

import java.util.Set;
import java.util.UUID;

/** Leaderboard prizes awarded at the end of a song. */
record ScoreAwards(UUID worldRecordPlayer, Set<UUID> personalBestPlayers) {
    /**
     * No world record holder and no personal bests; the live board uses it.
     */
    static final ScoreAwards NONE = new ScoreAwards(null, Set.of());

    boolean personalBest(UUID playerId) {
        return personalBestPlayers.contains(playerId);
    }

    /** Hide the redundant badge when a player owns both world and personal record. */
    boolean showsPersonalBest(UUID viewer) {
        // A null viewer never gets the badge, and neither does the world record holder, even when
        // they also set a personal best.
        return viewer != null && !viewer.equals(worldRecordPlayer) && personalBest(viewer);
    }
}
