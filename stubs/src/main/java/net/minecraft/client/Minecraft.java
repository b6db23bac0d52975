// Stand-in for Minecraft's Minecraft, written from Juke's calls; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkRegistry;

/**
 * The game client: one instance, run by {@link #run()} on its own thread at 20 ticks a second.
 * Each tick runs the tasks queued by {@link #execute}, ticks the screen and the player, and draws
 * a frame before the client tick event, so a screenshot taken there shows this tick's state (the
 * game draws several frames between ticks).
 */
public class Minecraft implements Executor {
    private static final long TICK_NANOS = 50_000_000L;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    private final String playerName;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final LanguageManager languageManager;
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, String playerName) {
        this.gameDirectory = gameDirectory;
        this.playerName = playerName;
        this.options = new Options(gameDirectory.toPath());
        this.languageManager = new LanguageManager(options);
        this.gameRenderer = new GameRenderer(this, window);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The name this client logs in with. */
    public String getUser() {
        return playerName;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }

    /** The window always has focus. */
    public boolean isWindowActive() {
        return true;
    }

    /** Queues the task for the game thread; it runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Ends the game loop after the current tick. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs the game loop on the calling thread until {@link #stop()}, then leaves any world. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            runTick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else next = System.nanoTime();
        }
        if (connection != null) disconnect("Quit");
    }

    private void runTick() {
        // Only the tasks queued before this tick began: later ones wait for the next tick.
        for (int count = tasks.size(); count > 0; count--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
        if (gui.screen() != null) gui.screen().tick();
        if (player != null) player.tick();
        gameRenderer.render(0.0F);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent());
    }

    /** Enters the server's world after login: a level, the local player, and no screen. */
    public void joinWorld(Connection link) {
        connection = new ClientPacketListener(link);
        NetworkRegistry.setServerConnection(link);
        level = new ClientLevel();
        player = new LocalPlayer(level, playerName);
        level.addEntity(player);
        connection.addPlayer(new PlayerInfo(PlayerInfo.Profile.offline(playerName)));
        gui.setScreen(null);
    }

    /** Leaves the world: fires the logging-out event, closes the link and shows the title screen. */
    public void disconnect(String reason) {
        if (connection == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        connection.getConnection().disconnect(Component.literal(reason));
        NetworkRegistry.setServerConnection(null);
        System.out.println("[disconnected] " + reason);
        connection = null;
        player = null;
        level = null;
        gui.setScreen(new TitleScreen());
    }
}
