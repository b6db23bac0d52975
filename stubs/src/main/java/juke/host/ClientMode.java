// Part of the stand-in host: the launcher's game client; not the game's code.
package juke.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.lwjgl.glfw.GLFW;

/**
 * {@code client --name NAME [--connect HOST:PORT] [--dir DIR]}: loads the mod on the client side,
 * fires key-mapping registration on its event bus, shows the title screen, connects when asked
 * and runs the game until {@code quit} (or the game stops itself). Stdin lines drive it like a
 * player; each runs on the game thread before the next is read (coordinates are GUI units,
 * 960x540; key codes are GLFW key codes: 65 A, 257 Enter, 256 Escape ...):
 * {@code /command args}, {@code key CODE} (press and release), {@code press CODE},
 * {@code release CODE}, {@code type TEXT}, {@code paste TEXT} (clipboard, then Control+V),
 * {@code click X Y}, {@code move X Y}, {@code drag X Y} (left button from the pointer to X Y),
 * {@code scroll X Y N}, {@code wait MS}, {@code shot FILE.png} (under the game directory's
 * {@code screenshots/}), {@code screen} (the current screen and the texts of the last frame),
 * {@code quit}. The end of stdin leaves the game running.
 */
final class ClientMode {
    private static final int DRAG_STEPS = 8;

    private ClientMode() {
    }

    public static void run(String[] args) throws Exception {
        String name = null;
        String connect = null;
        String dir = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name" -> name = args[++i];
                case "--connect" -> connect = args[++i];
                case "--dir" -> dir = args[++i];
                default -> throw new IllegalArgumentException("Unknown client option " + args[i]);
            }
        }
        if (name == null) throw new IllegalArgumentException("client needs --name NAME");
        File gameDir = Launcher.useGameDir(dir).toFile();
        System.out.println("[client] game directory " + gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft minecraft = new Minecraft(gameDir, name);
        FMLJavaModLoadingContext context = Launcher.loadMod(Launcher.MOD_CLASS);
        context.getModEventBus().post(new RegisterKeyMappingsEvent(minecraft.options));
        minecraft.options.load();
        minecraft.gui.setScreen(new TitleScreen());
        if (connect != null) {
            String address = connect;
            minecraft.execute(() -> ConnectScreen.startConnecting(minecraft.gui.screen(), minecraft,
                    ServerAddress.parseString(address), new ServerData("Server", address, ServerData.Type.OTHER), false, null));
        }
        Thread.ofPlatform().daemon().name("client-console").start(() -> console(minecraft));
        try {
            minecraft.run();
        } catch (Throwable crash) {
            System.out.println("[crash] " + crash);
            crash.printStackTrace();
            System.exit(1);
        }
        System.out.println("[client] stopped");
    }

    private static void console(Minecraft minecraft) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null && minecraft.isRunning(); line = in.readLine()) {
                if (line.isBlank()) continue;
                try {
                    command(minecraft, line.strip());
                } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
                    System.out.println("[client] bad command '" + line + "': " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void command(Minecraft minecraft, String line) {
        if (line.startsWith("/")) {
            onGameThread(minecraft, () -> {
                if (minecraft.getConnection() == null) System.out.println("[client] not connected");
                else minecraft.getConnection().sendCommand(line.substring(1));
            });
            return;
        }
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        long window = minecraft.getWindow().handle();
        switch (verb) {
            case "key" -> {
                KeyEvent event = new KeyEvent(Integer.parseInt(words[0]), 0);
                onGameThread(minecraft, () -> {
                    minecraft.keyboardHandler.keyPress(window, GLFW.GLFW_PRESS, event);
                    minecraft.keyboardHandler.keyPress(window, GLFW.GLFW_RELEASE, event);
                });
            }
            case "press", "release" -> {
                KeyEvent event = new KeyEvent(Integer.parseInt(words[0]), 0);
                int action = verb.equals("press") ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
                onGameThread(minecraft, () -> minecraft.keyboardHandler.keyPress(window, action, event));
            }
            case "type" -> onGameThread(minecraft, () -> rest.codePoints().forEach(c ->
                    minecraft.keyboardHandler.charTyped(window, new CharacterEvent(c, 0))));
            case "paste" -> onGameThread(minecraft, () -> {
                KeyEvent paste = new KeyEvent(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
                minecraft.keyboardHandler.setClipboard(rest);
                minecraft.keyboardHandler.keyPress(window, GLFW.GLFW_PRESS, paste);
                minecraft.keyboardHandler.keyPress(window, GLFW.GLFW_RELEASE, paste);
            });
            case "move" -> {
                double x = pixels(minecraft, words[0]);
                double y = pixels(minecraft, words[1]);
                onGameThread(minecraft, () -> minecraft.mouseHandler.onMove(window, x, y));
            }
            case "click" -> {
                double x = pixels(minecraft, words[0]);
                double y = pixels(minecraft, words[1]);
                onGameThread(minecraft, () -> {
                    minecraft.mouseHandler.onMove(window, x, y);
                    minecraft.mouseHandler.onButton(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
                    minecraft.mouseHandler.onButton(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
                });
            }
            case "drag" -> {
                double x = pixels(minecraft, words[0]);
                double y = pixels(minecraft, words[1]);
                onGameThread(minecraft, () -> {
                    var mouse = minecraft.mouseHandler;
                    var frame = minecraft.getWindow();
                    double fromX = mouse.getScaledXPos(frame) * frame.getGuiScale();
                    double fromY = mouse.getScaledYPos(frame) * frame.getGuiScale();
                    mouse.onButton(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
                    for (int step = 1; step <= DRAG_STEPS; step++)
                        mouse.onMove(window, fromX + (x - fromX) * step / DRAG_STEPS, fromY + (y - fromY) * step / DRAG_STEPS);
                    mouse.onButton(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
                });
            }
            case "scroll" -> {
                double x = pixels(minecraft, words[0]);
                double y = pixels(minecraft, words[1]);
                double amount = Double.parseDouble(words[2]);
                onGameThread(minecraft, () -> {
                    minecraft.mouseHandler.onMove(window, x, y);
                    minecraft.mouseHandler.onScroll(window, 0, amount);
                });
            }
            case "wait" -> {
                try {
                    Thread.sleep(Long.parseLong(words[0]));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            case "shot" -> onGameThread(minecraft, () -> Screenshot.grab(minecraft.gameDirectory, rest,
                    minecraft.gameRenderer.mainRenderTarget(), 1, message -> System.out.println("[shot] " + message.getString())));
            case "screen" -> onGameThread(minecraft, () -> {
                Screen screen = minecraft.gui.screen();
                System.out.println("[current] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
                for (String text : minecraft.gameRenderer.lastTexts()) System.out.println("[text] " + text);
            });
            case "quit" -> onGameThread(minecraft, minecraft::stop);
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    /** A GUI coordinate in window pixels. */
    private static double pixels(Minecraft minecraft, String gui) {
        return Double.parseDouble(gui) * minecraft.getWindow().getGuiScale();
    }

    /** Runs the action at the start of the next tick and waits for it, so each line sees the last one's frame. */
    private static void onGameThread(Minecraft minecraft, Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }
}
