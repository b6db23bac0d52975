package dev.juke.server;

import com.google.gson.JsonObject;

import dev.juke.chart.Chart;
import dev.juke.network.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Duel invitations and their two-player handshake. A challenge is outstanding
 * for at most {@link #TIMEOUT_NANOS}, and a player engaged by one cannot take
 * part in another: invitations are matched by the challenger, decisions by the
 * target. Lobby membership is checked at challenge time and again at
 * acceptance, before the actual start.
 */
final class DuelManager {
    /** An unanswered challenge expires (and the challenger's wait screen with it). */
    private static final long TIMEOUT_NANOS = 30_000_000_000L;

    private final GameServer games;

    private record Invite(String id, UUID challenger, String challengerName, UUID target, String targetName, String chartId, long created) {
    }

    private final Map<UUID, Invite> byTarget = new HashMap<>();
    private final Map<UUID, Invite> byChallenger = new HashMap<>();

    DuelManager(GameServer games) {
        this.games = games;
    }

    /** Whether either end of a challenge is already engaged by an invitation. */
    boolean pending(UUID playerId) {
        return byTarget.containsKey(playerId) || byChallenger.containsKey(playerId);
    }

    /**
     * Challenge {@code targetId} to {@code chartId}; the challenger always gets a
     * wait screen, whatever happens next. The target gets the invitation when it
     * can be asked at all — online, ready, outside any lobby, and both free of
     * invitations — otherwise the waiting challenger is closed with the reason.
     */
    void challenge(ServerPlayer challenger, UUID targetId, String targetName, String chartId, boolean fromMenu) {
        String id = UUID.randomUUID().toString();
        JsonObject waiting = Messages.message("duel_wait", id);
        waiting.addProperty("target", targetName);
        waiting.addProperty("menu", fromMenu);
        // The wait screen goes out before any check, so every later refusal can close it by the
        // same id; the challenger always sees the screen open and then close.
        GameServer.send(challenger, waiting);

        ServerPlayer target = games.online(targetId);
        if (target == null) {
            closeWait(challenger, id, "session.juke.duel.targetOffline", targetName);
            return;
        }
        // Both ends must be free: the two maps key one invitation per target and one per
        // challenger, so a second put would overwrite and orphan the first.
        if (pending(target.getUUID()) || pending(challenger.getUUID())) {
            closeWait(challenger, id, "session.juke.duel.targetBusy", targetName);
            return;
        }
        // Any refusal from these checks is reported to the challenger as "busy" for the target,
        // whichever end actually failed.
        try {
            games.requireReady(target);
            games.requireReady(challenger);
            games.requireOutsideLobby(target);
            games.requireOutsideLobby(challenger);
        } catch (IllegalArgumentException refused) {
            closeWait(challenger, id, "session.juke.duel.targetBusy", targetName);
            return;
        }
        Chart chart;
        try {
            chart = games.song(chartId).chart();
        } catch (IllegalArgumentException unknownSong) {
            closeWait(challenger, id, Refusal.of(unknownSong));
            return;
        }
        // The invitation is recorded only after every check passed, so a refused challenge leaves
        // nothing behind to expire or cancel.
        Invite invite = new Invite(id, challenger.getUUID(), challenger.getName().getString(), target.getUUID(), targetName,
                chartId, System.nanoTime());
        // Both maps must always hold the same invitations; remove() clears them as a pair.
        byTarget.put(target.getUUID(), invite);
        byChallenger.put(challenger.getUUID(), invite);
        JsonObject invitation = Messages.message("duel_invite", id);
        invitation.addProperty("challenger", invite.challengerName());
        invitation.addProperty("title", chart.title());
        invitation.addProperty("artist", chart.artist());
        invitation.addProperty("stars", chart.difficulty());
        GameServer.send(target, invitation);
    }

    void handle(ServerPlayer player, String type, JsonObject message) {
        // A message without a "session" field fails here before any dispatch.
        String id = message.get("session").getAsString();
        switch (type) {
            case "duel_accept" -> accept(player, id);
            case "duel_decline" -> decline(player, id);
            case "duel_cancel" -> cancelByChallenger(player, id);
            default -> throw new IllegalArgumentException("Unknown duel message type: " + type);
        }
    }

    /**
     * The invited player accepts: re-check that neither end is in a lobby and
     * start — or close the challenger's wait screen with the reason and tell the
     * target in chat. A vanished invitation (timed out, cancelled, already
     * answered) is a no-op.
     */
    private void accept(ServerPlayer target, String inviteId) {
        Invite invite = byTarget.get(target.getUUID());
        // The id check drops stale answers: a decision sent for an older, already retired
        // invitation must not settle the current one.
        if (invite == null || !invite.id().equals(inviteId)) {
            return;
        }
        // Removed before starting, so a failed start or a vanished challenger still frees both
        // players for new challenges.
        remove(invite);
        ServerPlayer challenger = games.online(invite.challenger());
        if (challenger == null) {
            return; // the challenger left; nothing to start
        }
        try {
            games.requireOutsideLobby(target);
            games.requireOutsideLobby(challenger);
            // Lobby membership may have changed while the invitation waited, so it is checked
            // again right before the start.
            games.start(List.of(challenger, target), invite.chartId());
        } catch (IllegalArgumentException refused) {
            Refusal reason = Refusal.of(refused);
            closeWait(challenger, invite.id(), reason);
            target.sendSystemMessage(reason.component());
        }
    }

    /** The invited player declines; the challenger's wait screen closes with the reason. */
    private void decline(ServerPlayer target, String inviteId) {
        Invite invite = byTarget.get(target.getUUID());
        if (invite == null || !invite.id().equals(inviteId)) {
            return;
        }
        remove(invite);
        ServerPlayer challenger = games.online(invite.challenger());
        if (challenger != null) {
            closeWait(challenger, invite.id(), "session.juke.duel.declined", invite.targetName());
        }
    }

    /** The challenger cancelled their own wait screen; the invitation retires. */
    private void cancelByChallenger(ServerPlayer challenger, String inviteId) {
        Invite invite = byChallenger.get(challenger.getUUID());
        if (invite == null || !invite.id().equals(inviteId)) {
            return;
        }
        remove(invite);
        closeInvite(invite);
    }

    /**
     * A player is gone: close the wait screen of whoever challenged them, and
     * retire the invitation they sent.
     */
    void forget(UUID playerId) {
        // A player can be a target and a challenger at once only if the maps disagree; both roles
        // are still checked so neither entry survives.
        Invite asTarget = byTarget.get(playerId);
        if (asTarget != null) {
            remove(asTarget);
            ServerPlayer challenger = games.online(asTarget.challenger());
            if (challenger != null) {
                closeWait(challenger, asTarget.id(), "session.juke.duel.targetOffline", asTarget.targetName());
            }
        }
        Invite asChallenger = byChallenger.get(playerId);
        if (asChallenger != null) {
            remove(asChallenger);
            closeInvite(asChallenger);
        }
    }

    /** A catalog reload closes every wait screen and retires every invitation. */
    void closeAll() {
        // Iterates a copy because remove() mutates the map being walked; the challenger map alone
        // covers every invitation once.
        for (Invite invite : List.copyOf(byChallenger.values())) {
            remove(invite);
            closeInvite(invite);
            ServerPlayer challenger = games.online(invite.challenger());
            if (challenger != null) {
                closeWait(challenger, invite.id(), "session.juke.duel.catalogReloaded");
            }
        }
    }

    /** Forget every invitation silently, without notifying either end. */
    void clear() {
        byTarget.clear();
        byChallenger.clear();
    }

    /** Expire unanswered invitations. */
    void tick() {
        long now = System.nanoTime();
        // Copied for the same reason as in closeAll: expired invitations are removed mid-loop.
        for (Invite invite : List.copyOf(byChallenger.values())) {
            // Subtraction, not comparison of raw nanoTime values, stays correct across numeric
            // overflow of the clock.
            if (now - invite.created() > TIMEOUT_NANOS) {
                remove(invite);
                closeInvite(invite);
                ServerPlayer challenger = games.online(invite.challenger());
                if (challenger != null) {
                    closeWait(challenger, invite.id(), "session.juke.duel.timeout", invite.targetName());
                }
            }
        }
    }

    /** Close the target's invitation, if the target is online. */
    private void closeInvite(Invite invite) {
        ServerPlayer target = games.online(invite.target());
        if (target != null) {
            GameServer.send(target, Messages.message("duel_invite_close", invite.id()));
        }
    }

    /**
     * Removal goes by the invitation's own players, so it always drops both map entries together.
     */
    private void remove(Invite invite) {
        byTarget.remove(invite.target());
        byChallenger.remove(invite.challenger());
    }

    /** Close the challenger's wait screen, carrying the localizable reason. */
    private void closeWait(ServerPlayer challenger, String inviteId, String reasonKey, String... reasonArgs) {
        GameServer.send(challenger, Messages.withReason(Messages.message("duel_wait_close", inviteId), reasonKey, List.of(reasonArgs)));
    }

    /** Close the challenger's wait screen with a classified refusal. */
    private void closeWait(ServerPlayer challenger, String inviteId, Refusal reason) {
        GameServer.send(challenger, Messages.withReason(Messages.message("duel_wait_close", inviteId), reason.key, reason.args));
    }
}
