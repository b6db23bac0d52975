package dev.juke.platform;

import com.mojang.brigadier.CommandDispatcher;

import dev.juke.network.Wire;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

/**
 * The mod's view of the loader: folders, mod metadata, the juke channel and the server events.
 * Common to both sides; it links no client class.
 */
public final class Platform {
    private static final Identifier CHANNEL_NAME = Identifier.fromNamespaceAndPath("juke", "main");
    private static final int PROTOCOL = 1;

    private static SimpleChannel channel;
    /** Where arriving payloads go; until set they are dropped. */
    private static BiConsumer<ServerPlayer, Wire.Up> serverUp = (player, up) -> { };
    private static Consumer<Wire.Down> clientText = frame -> { };
    private static Consumer<Wire.Audio> clientAudio = chunk -> { };

    private Platform() {}

    /** The game's config folder. */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /** The mod's version from its metadata, empty when the mod is not loaded. */
    public static Optional<String> modVersion() {
        return ModList.get().getModContainerById("juke").map(mod -> mod.getModInfo().getVersion());
    }

    /**
     * Creates the juke channel with its three payloads: text up to the server, text frames and
     * audio chunks down to the client. Each is handled on the receiving side's main thread.
     */
    public static void registerChannel() {
        channel = ChannelBuilder.named(CHANNEL_NAME).networkProtocolVersion(PROTOCOL).simpleChannel();
        channel.messageBuilder(Wire.Up.class)
                .encoder((up, buf) -> buf.writeByteArray(up.encode()))
                .decoder(buf -> Wire.Up.decode(buf.readByteArray()))
                .consumerMainThread((up, context) -> {
                    if (context.isServerSide()) serverUp.accept(context.getSender(), up);
                })
                .add();
        channel.messageBuilder(Wire.Down.class)
                .encoder((down, buf) -> buf.writeByteArray(down.encode()))
                .decoder(buf -> Wire.Down.decode(buf.readByteArray()))
                .consumerMainThread((down, context) -> {
                    if (!context.isServerSide()) clientText.accept(down);
                })
                .add();
        channel.messageBuilder(Wire.Audio.class)
                .encoder((audio, buf) -> buf.writeByteArray(audio.encode()))
                .decoder(buf -> Wire.Audio.decode(buf.readByteArray()))
                .consumerMainThread((audio, context) -> {
                    if (!context.isServerSide()) clientAudio.accept(audio);
                })
                .add();
    }

    /** The juke channel, once registered. */
    public static SimpleChannel channel() {
        return channel;
    }

    public static void send(ServerPlayer player, Wire.Down frame) {
        channel.send(frame, PacketDistributor.PLAYER.with(player));
    }

    public static void send(ServerPlayer player, Wire.Audio chunk) {
        channel.send(chunk, PacketDistributor.PLAYER.with(player));
    }

    /** Whether the player's client has the juke channel. */
    public static boolean hasJuke(ServerPlayer player) {
        return player.connection != null && channel.isRemotePresent(player.connection.getConnection());
    }

    /** Messages from clients, handed over on the server thread. */
    public static void receive(BiConsumer<ServerPlayer, Wire.Up> handler) {
        serverUp = handler;
    }

    /** Text frames and audio chunks from the server, handed over on the client thread. */
    public static void onClientPayload(Consumer<Wire.Down> text, Consumer<Wire.Audio> audio) {
        clientText = text;
        clientAudio = audio;
    }

    public static void onRegisterCommands(Consumer<CommandDispatcher<CommandSourceStack>> listener) {
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> listener.accept(event.getDispatcher()));
    }

    public static void onServerStarted(Consumer<MinecraftServer> listener) {
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> listener.accept(event.getServer()));
    }

    public static void onServerStopping(Consumer<MinecraftServer> listener) {
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> listener.accept(event.getServer()));
    }

    /** Runs the listener at the end of every server tick. */
    public static void onServerTick(Consumer<MinecraftServer> listener) {
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END) listener.accept(event.getServer());
        });
    }

    public static void onPlayerLoggedOut(Consumer<ServerPlayer> listener) {
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> listener.accept(event.getEntity()));
    }
}
