// Stand-in for Minecraft's MinecraftServer, written from Juke's calls; not the game's code.
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * The game server: one flat overworld, the player list and the command tree (whose creation fires
 * the command registration event). {@link #runServer()} runs it on the calling thread, which
 * becomes the server thread: 20 ticks a second, with tasks handed to {@link #execute} run there
 * between ticks, until {@link #halt()}.
 */
public class MinecraftServer implements Executor {
    private static final long TICK_NANOS = 50_000_000L;

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel();
    private final Commands commands = new Commands();
    private volatile boolean running = true;

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return Level.OVERWORLD.equals(dimension) ? overworld : null;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console, with full permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /** Queues the task to run on the server thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Asks the server loop to end after the current tick. */
    public void halt() {
        running = false;
        tasks.add(() -> { });
    }

    /**
     * Fires server started, ticks until halted, then fires server stopping and logs every player
     * out (each firing player logged out).
     */
    public void runServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        long next = System.nanoTime();
        while (running) {
            guarded(() -> MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(this)));
            next += TICK_NANOS;
            runTasksUntil(next);
        }
        runTasks();
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.connection != null) {
                player.connection.getConnection().disconnect(Component.literal("Server closed"));
            }
            removePlayer(player);
        }
    }

    /** Adds a player that logged in. */
    public void addPlayer(ServerPlayer player) {
        playerList.addPlayer(player);
        System.out.println("[server] " + player.getScoreboardName() + " joined");
    }

    /** Removes a player that left, firing player logged out. */
    public void removePlayer(ServerPlayer player) {
        if (playerList.getPlayer(player.getUUID()) != player) {
            return;
        }
        playerList.removePlayer(player);
        System.out.println("[server] " + player.getScoreboardName() + " left");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    private void runTasksUntil(long deadline) {
        try {
            long wait;
            while (running && (wait = deadline - System.nanoTime()) > 0) {
                Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                if (task != null) {
                    guarded(task);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            guarded(task);
        }
    }

    /** A failing task or listener is reported and the server goes on. */
    private static void guarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.out.println("[server] error: " + e);
            e.printStackTrace(System.out);
        }
    }
}
