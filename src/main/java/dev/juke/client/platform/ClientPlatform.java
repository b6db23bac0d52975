package dev.juke.client.platform;

import dev.juke.network.Wire;
import dev.juke.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.PacketDistributor;

/** The client's view of the loader: key mappings, client events and the juke channel's client side. */
public final class ClientPlatform {
    /** Mappings made during mod construction, handed to the game at its registration event. */
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    private ClientPlatform() {}

    /** Joins the client to the loader's key registration; runs once, before JukeClient starts. */
    public static void bootstrap(FMLJavaModLoadingContext context) {
        context.getModEventBus().addListener((RegisterKeyMappingsEvent event) -> KEYS.forEach(event::register));
    }

    /** Sets the handlers of downstream text frames and audio chunks, run on the client thread in arrival order. */
    public static void receive(Consumer<Wire.Down> textHandler, Consumer<Wire.Audio> audioHandler) {
        Platform.onClientPayload(textHandler, audioHandler);
    }

    public static void send(Wire.Up packet) {
        Platform.channel().send(packet, PacketDistributor.SERVER.noArg());
    }

    /** Runs the listener at the end of every client tick, in a world or not, in registration order. */
    public static void onClientTickEnd(Consumer<Minecraft> listener) {
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END) listener.accept(Minecraft.getInstance());
        });
    }

    /** Runs the listener when the client leaves a server or world. */
    public static void onDisconnect(Consumer<Minecraft> listener) {
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> listener.accept(Minecraft.getInstance()));
    }

    /** Draws with the listener over the HUD, every frame in a world. */
    public static void onHudRender(Consumer<GuiGraphicsExtractor> listener) {
        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> listener.accept(event.getGuiGraphics()));
    }

    /** Queues the mapping for the game's key registration; returns the same mapping. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        KEYS.add(mapping);
        return mapping;
    }

    /** Whether the server of the current connection has the juke channel (false with no connection). */
    public static boolean serverHasJuke() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && Platform.channel().isRemotePresent(connection.getConnection());
    }
}
