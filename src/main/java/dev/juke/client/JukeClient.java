package dev.juke.client;

import com.google.gson.JsonObject;

import dev.juke.client.platform.ClientPlatform;
import dev.juke.game.Instrument;
import dev.juke.network.Messages;
import dev.juke.network.Wire;
import dev.juke.render.BandAnimation;
import dev.juke.render.PerformerAnimation;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client side of Juke!: receives server messages and drives the client's own screens and match session. */
public final class JukeClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("juke");
    /**
     * Two and a half seconds: how long a closed duel-wait screen stays up before tick() removes
     * it.
     */
    private static final long DUEL_WAIT_CLOSE_DISPLAY_NANOS = 2_500_000_000L;
    private static final int IDLE_BPM = 120;
    private static ClientSession session;
    private static SelectorSession selector;
    private static MenuSession menu;
    private static DuelWaitSession duelWait;
    private static DuelInvite duelInvite;
    /** Whether the current invite popup freed the player's mouse cursor itself, and so owes it back. */
    private static boolean duelAutoReleasedMouse;
    private static LobbySession lobby;
    private static final PerformanceView PERFORMANCE_VIEW = new PerformanceView();
    private static final ResultFireworksSound FIREWORKS = new ResultFireworksSound();

    /** True while a match session exists. */
    public static boolean capturing() {
        return session != null;
    }

    /** True while any screen the client shows itself is up (menu, selector, duel wait, lobby, play). */
    public static boolean showingOwnUi() {
        return session != null || selector != null || menu != null || duelWait != null || lobby != null;
    }

    /** A duel the player was invited to and may accept or decline (null when there is none). */
    public static DuelInvite pendingDuelInvite() {
        return duelInvite;
    }

    /**
     * Stays true for three seconds after the song finishes, so poses and animations can play out
     * over the result screen. A session that never started, was cancelled or was left never counts
     * as performing.
     */
    public static boolean performing() {
        return session != null && session.starts != 0 && !session.cancelled && !session.left
                && (!session.finished || (System.nanoTime() - session.finishedAt) / 1_000_000 < 3_000);
    }

    /** Only the interactive notehighway camera may be taken over, never the post-song result screen. */
    public static boolean cameraActive() {
        return session != null && session.starts != 0 && !session.finished
                && !session.cancelled && !session.left;
    }

    /**
     * False whenever there is no session, so the setting only takes effect during a match.
     */
    public static boolean reducedMotion() {
        return session != null && session.settings.reducedMotion;
    }

    /** The current note-highway time in milliseconds (-1 when there is no session). */
    public static int performanceTimeMs() {
        return session == null ? -1 : session.time();
    }

    /**
     * Falls back to 120 BPM with no session, so tempo-driven animation still has a beat to follow.
     */
    public static int performanceBpm() {
        return session == null ? IDLE_BPM : session.chart.bpm();
    }

    /**
     * Never returns null: no local player, or no pose for that player, both yield the neutral
     * pose.
     */
    public static PerformerAnimation.Pose performerPose() {
        var local = Minecraft.getInstance().player;
        if (local == null) return PerformerAnimation.NEUTRAL;
        var pose = performerPose(local.getUUID());
        return pose == null ? PerformerAnimation.NEUTRAL : pose;
    }

    /**
     * Null when there is no session or the session knows no pose for this player; callers pick
     * their own fallback.
     */
    public static PerformerAnimation.Pose performerPose(UUID playerId) {
        return session == null ? null : session.poseFor(playerId);
    }

    public static BandAnimation.Arms performerArms(UUID playerId) {
        return session == null ? null : session.armsFor(playerId);
    }

    public static BandAnimation.DrumBody performerDrumBody(UUID playerId) {
        return session == null ? null : session.drumBodyFor(playerId);
    }

    /** The instrument a participant is playing, or null when none is known. */
    public static Instrument instrumentOf(UUID playerId) {
        return session == null ? null : session.instrumentFor(playerId);
    }

    /**
     * Needs both a live performance and membership in the band, so spectators of a running match
     * are excluded.
     */
    public static boolean isPerforming(UUID playerId) {
        return performing() && session.band.containsKey(playerId);
    }

    /**
     * Clamped at zero in case the recorded start lies in the future. Example: a start 0.2 s ahead
     * yields 0.0, not -0.2.
     */
    public static double performanceSeconds() {
        return session == null || session.starts == 0 ? 0.0
                : Math.max(0.0, (System.nanoTime() - session.starts) / 1_000_000_000.0);
    }

    public static float performanceYaw() {
        return PERFORMANCE_VIEW.stageYaw();
    }

    public static RhythmScreen screen() {
        return Minecraft.getInstance().gui.screen() instanceof RhythmScreen rhythm ? rhythm : null;
    }

    /**
     * Rebuilds messages that arrive split over several packets; accept returns null until a
     * message is complete.
     */
    private static final Wire.Assembler INBOX = new Wire.Assembler();

    public static void initialize() {
        LaneKeyMappings.register();
        MenuKey.register();
        // The first handler takes framed text messages and the second takes audio packets.
        ClientPlatform.receive(packet -> {
            String message;
            try {
                message = INBOX.accept(packet);
            } catch (IllegalArgumentException ex) {
                // A mangled frame leaves the whole stream suspect, so start over.
                INBOX.reset();
                fail(ex);
                return;
            }
            if (message != null) receive(Messages.parse(message));
        }, packet -> {
            try {
                // The selector gets first claim on audio whose session it accepts (song previews).
                // Otherwise audio goes only to the match with the matching id, and any other audio
                // is dropped.
                if (selector != null && selector.acceptsAudio(packet.session())) {
                    selector.audio(packet);
                } else if (session != null && session.id.equals(packet.session())) {
                    session.audio(packet);
                }
            } catch (RuntimeException ex) { fail(ex); }
        });
        ClientPlatform.onClientTickEnd(JukeClient::tick);
        // The invite toast is drawn over the HUD while an invite waits for an answer.
        ClientPlatform.onHudRender(g -> {
            if (duelInvite == null) return;
            Minecraft client = Minecraft.getInstance();
            Ink.newFrame();
            DuelToastRenderer.render(g, client.font, duelInvite, client.getWindow().getGuiScaledWidth());
        });
        ClientPlatform.onDisconnect(client -> {
            // Clearing partial frames on disconnect keeps a half-received message from merging
            // with the next connection's data.
            INBOX.reset();
            ClientConnection.disconnect();
            dropAll(client);
        });
        // The self-test hooks are installed only when enabled.
        if (SelfTest.enabled()) SelfTest.install();
    }

    private static void tick(Minecraft client) {
        // Poll the menu key ahead of the early returns below.
        MenuKey.tick(client);
        // Runs before the connection check so the connection can advance even while out of a
        // world.
        ClientConnection.tick(session);
        // Out of a world, every screen, invite and session is torn down. An invite alone counts
        // too, since it holds a freed mouse.
        if (!connected(client)) {
            if (showingOwnUi() || duelInvite != null) dropAll(client);
            return;
        }
        // A vanished screen means the player closed it: treat it as a cancel of the menu or lobby.
        if (client.gui.screen() == null) {
            if (menu != null) closeMenu();
            // A lobby screen that disappears while a match is running is left alone, because the
            // match replaced it and the player did not leave.
            if (lobby != null && session == null) leaveLobby();
        }
        // Keep Minecraft's soundtrack silent while our menu is open.
        if (menu != null) client.getMusicManager().stopPlaying();
        if (selector != null) {
            try {
                selector.tick();
                // Keep Minecraft's soundtrack from mixing in over the song preview.
                client.getMusicManager().stopPlaying();
            } catch (RuntimeException ex) { fail(ex); }
        }
        if (duelWait != null && duelWait.closed
                && System.nanoTime() - duelWait.closedAt > DUEL_WAIT_CLOSE_DISPLAY_NANOS)
            dismissDuelWait();
        if (session == null) return;

        try {
            session.tick();
            // A left session is closed and nothing else of this tick runs on it.
            if (session.left) { dismiss(); return; }
            FIREWORKS.tick(session);
            // After the song ends or is cancelled, the camera is given back. Only a live song
            // keeps driving the stage view.
            if (session.finished || session.cancelled) PERFORMANCE_VIEW.restore(client);
            else PERFORMANCE_VIEW.tick(client);
            // Keep game music quiet and reassert the match's input policy every tick.
            client.getMusicManager().stopPlaying();
            // Releasing every key each tick keeps world controls such as walking from reacting to
            // lane presses.
            KeyMapping.releaseAll();
            // Without focus, held lanes are released so a key never stays stuck down while the
            // window is in the background.
            if (!client.isWindowActive()) session.release();
            // The rhythm screen stays in front for the whole match.
            if (!(client.gui.screen() instanceof RhythmScreen)) {
                client.gui.setScreen(new RhythmScreen(session));
            }
        } catch (RuntimeException ex) { fail(ex); }
    }

    /** Whether the client is in a world with a live connection. */
    private static boolean connected(Minecraft client) {
        return client.getConnection() != null && client.level != null;
    }

    /** Closes every Juke! screen, invite and session. */
    private static void dropAll(Minecraft client) {
        dismissMenu();
        closeSelector(false);
        dropDuelWait();
        closeDuelInvite(client);
        dismissLobby();
        dismiss();
    }

    /**
     * Messages not handled by name fall through to the match session, and only when they are about
     * its id. Anything unknown and unrelated is silently ignored.
     */
    static void receive(JsonObject msg) {
        Minecraft client = Minecraft.getInstance();
        try {
            switch (msg.get("type").getAsString()) {
                case "menu_open" -> {
                    dismissMenu();
                    menu = new MenuSession(msg);
                    show(new MainMenuScreen(menu));
                }
                // Server-initiated close: pull the window without reporting anything back.
                case "menu_close" -> { if (menu != null && ClientMessages.about(msg, menu.id)) dismissMenu(); }
                case "menu_notice", "import_progress" -> {
                    if (menu != null && ClientMessages.about(msg, menu.id)) menu.message(msg);
                }
                case "selector_open" -> {
                    dismissMenu();
                    closeSelector(false);
                    selector = new SelectorSession(msg, ClientSettings.load());
                    show(new SelectorScreen(selector));
                }
                case "selector_close" -> {
                    if (selector != null && ClientMessages.about(msg, selector.id)) closeSelector(false);
                }
                case "preview_prepare", "selector_leaderboard" -> {
                    if (selector != null && ClientMessages.about(msg, selector.id)) selector.message(msg);
                }
                case "duel_wait" -> {
                    dismissMenu();
                    closeSelector(false);
                    duelWait = new DuelWaitSession(msg);
                    show(new DuelWaitScreen(duelWait));
                }
                case "duel_wait_close" -> {
                    if (duelWait != null && ClientMessages.about(msg, duelWait.id)) duelWait.message(msg);
                }
                // An overlay, not a screen: the mouse is freed so the player can answer.
                case "duel_invite" -> {
                    duelInvite = new DuelInvite(msg);
                    // The flag is set only when this popup actually freed the cursor, so
                    // closeDuelInvite never grabs a cursor that a screen had already released.
                    if (client.mouseHandler.isMouseGrabbed()) {
                        client.mouseHandler.releaseMouse();
                        duelAutoReleasedMouse = true;
                    }
                }
                case "duel_invite_close" -> {
                    if (duelInvite != null && ClientMessages.about(msg, duelInvite.id)) closeDuelInvite(client);
                }
                case "lobby_state" -> {
                    // A state for a different lobby code replaces the current lobby rather than
                    // updating it.
                    if (lobby != null && ClientMessages.about(msg, lobby.code)) lobby.message(msg);
                    else lobby = new LobbySession(msg);
                    // Show the lobby only when no match, selector or duel wait is up and it is not shown yet.
                    dismissMenu();
                    if (session == null && selector == null && duelWait == null
                            && !(client.gui.screen() instanceof LobbyScreen shown && shown.session == lobby)) show(new LobbyScreen(lobby));
                }
                case "lobby_close" -> {
                    if (lobby != null && ClientMessages.about(msg, lobby.code)) dismissLobby();
                }
                case "prepare" -> prepare(client, msg);
                default -> {
                    if (session != null && ClientMessages.about(msg, session.id)) session.message(msg);
                }
            }
        } catch (RuntimeException ex) {
        // A failure is routed to whatever the message was about: the match, the selector preview,
        // or a general report.
        if (session != null && ClientMessages.about(msg, session.id)) fail(ex);
        else if (selector != null && ClientMessages.about(msg, selector.id)) {
            LOGGER.error("Song preview failed", ex); selector.failPreview();
        } else report("Could not handle a Juke! message", ex);
        }
    }

    /** Builds the match session, then replaces every other Juke! screen with it. */
    private static void prepare(Minecraft client, JsonObject msg) {
        ClientSession next;
        try {
            next = new ClientSession(msg, ClientSettings.load());
        } catch (RuntimeException ex) {
            report("Could not prepare a Juke! match", ex);
            // A session id in the message means the server is waiting on this match, so the build
            // error is sent back. Otherwise the failure is only reported locally.
            if (msg.has("session")) ClientMessages.sendError(
                    ClientConnection.backend(), msg.get("session").getAsString(), ClientMessages.detail(ex));
            return;
        }
        dismissMenu();
        dismissLobby();
        closeSelector(false);
        dropDuelWait();
        closeDuelInvite(client);
        // The new session is built before anything is closed, so a failed build leaves the current
        // screens untouched.
        dismiss();
        FIREWORKS.reset();
        session = next;
        // The camera is taken over after the old session's dismiss has restored it.
        PERFORMANCE_VIEW.begin(client);
        show(new RhythmScreen(session));
    }

    private static void show(Screen screen) {
        // Keys held while switching screens would otherwise stay pressed under the new one.
        KeyMapping.releaseAll();
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /** Closes this screen type only if it is still Minecraft's current screen; never clear another mod's UI. */
    private static void closeScreen(Class<? extends Screen> screenType) {
        // The lobby is offered as a fallback only while connected, so a disconnect never reopens
        // it.
        var client = Minecraft.getInstance();
        // Fall back to the lobby screen while the player is still in a lobby and no match runs.
        if (screenType.isInstance(client.gui.screen()))
            client.gui.setScreen(lobby != null && session == null && connected(client)
                    ? new LobbyScreen(lobby) : null);
        KeyMapping.releaseAll();
    }

    /** Closes our screen because the player cancelled it in the client (Esc): the server learns of
     *  the cancellation. */
    public static void closeMenu() {
        if (menu != null) menu.cancel();
        dismissMenu();
    }

    /** Drops the menu window without telling anyone - for closes that originate server-side. */
    static void dismissMenu() {
        if (menu == null) return;
        menu = null;
        closeScreen(MainMenuScreen.class);
    }

    /** Closes the waiting screen. A "Main Menu" choice additionally reopens the Juke! menu. */
    public static void dismissDuelWait() {
        if (duelWait == null) return;
        // Read before dropDuelWait clears the field.
        boolean toMenu = duelWait.returnToMenu;
        dropDuelWait();
        if (toMenu) MenuSession.requestReopen();
    }

    private static void dropDuelWait() {
        if (duelWait == null) return;
        duelWait = null;
        closeScreen(DuelWaitScreen.class);
    }

    /** Cancels the request server-side (Esc on the waiting screen) and closes locally. */
    public static void cancelDuelWait() {
        if (duelWait != null) duelWait.cancel();
        dismissDuelWait();
    }

    public static void acceptDuelInvite() {
        if (duelInvite == null) return;
        duelInvite.accept();
        closeDuelInvite(Minecraft.getInstance());
    }

    public static void declineDuelInvite() {
        if (duelInvite == null) return;
        duelInvite.decline();
        closeDuelInvite(Minecraft.getInstance());
    }

    private static void closeDuelInvite(Minecraft client) {
        // Cleared first so the overlay is gone even if the cursor is not given back.
        duelInvite = null;
        if (duelAutoReleasedMouse) {
            duelAutoReleasedMouse = false;
            // Give the cursor back only when no screen took its place and the window still has focus.
            if (client.gui.screen() == null && client.isWindowActive()) client.mouseHandler.grabMouse();
        }
    }

    /** Takes the player out of the group server-side (Esc on the lobby), and closes locally. */
    public static void leaveLobby() {
        if (lobby != null) lobby.leave();
        dismissLobby();
    }

    private static void dismissLobby() {
        if (lobby == null) return;
        lobby = null;
        closeScreen(LobbyScreen.class);
    }

    /** Closes the song selector and tells the server. */
    public static void cancelSelector() { closeSelector(true); }

    /**
     * @param notifyServer {@code true} only for a deliberate client-side cancel. A server-issued
     *     {@code selector_close} must not be echoed back.
     */
    private static void closeSelector(boolean notifyServer) {
        if (selector == null) return;
        // A selector closed for any reason tells the session exactly once, by one of the two
        // paths.
        if (notifyServer) selector.cancel(); else selector.closeFromServer();
        selector = null;
        closeScreen(SelectorScreen.class);
    }

    private static void fail(RuntimeException ex) {
        LOGGER.error("Rhythm client error", ex);
        // A cancelled session is not failed again, and the error goes to the selector preview
        // instead, if one is open.
        if (session != null && !session.cancelled)
            session.fail(I18n.get("session.juke.audioGameError", ClientMessages.detail(ex)));
        else if (selector != null) selector.failPreview();
    }

    /**
     * Reports a failure that is not bound to a running session: it is logged and shown in the open
     * menu, or in chat when no menu is open.
     */
    private static void report(String context, RuntimeException ex) {
        LOGGER.error(context, ex);
        String detail = ClientMessages.detail(ex);
        if (menu != null) menu.showNotice(detail);
        else ClientMessages.notifyChat(detail);
    }

    /**
     * Restores the view and closes the rhythm screen even without a session, so it also works for
     * cleanup.
     */
    public static void dismiss() {
        if (session != null) { session.close(); session = null; }
        PERFORMANCE_VIEW.restore(Minecraft.getInstance());
        closeScreen(RhythmScreen.class);
    }
}
