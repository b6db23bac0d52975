/*
 * Holds constants only; the private constructor prevents instances, and each value is the key
 * string for one leaderboard column.
 */
package dev.juke.client;

/** Column keys of the client leaderboard table. */
final class BoardRow {
    static final String NAME = "name";
    static final String UUID = "uuid";
    static final String ACCURACY = "accuracy";
    static final String RANK = "rank";
    static final String DISCONNECTED = "disconnected";
    static final String WITHDRAWN = "withdrawn";
    static final String WORLD_RECORD = "worldRecord";
    static final String PLAYER_ID = "playerId";

    private BoardRow() {
    }
}
