// Part of the stand-in host: the launcher that runs the mod as a server or a client; not the game's code.
package juke.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * {@code server [--port P] [--op NAME]... [--vanilla] [--dir DIR]} or
 * {@code client --name NAME [--connect HOST:PORT] [--dir DIR]}.
 */
public final class Launcher {
    /** The mod's {@code @Mod} class. */
    public static final String MOD_CLASS = "dev.juke.forge.JukeForge";

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        try {
            switch (args.length == 0 ? "" : args[0]) {
                case "server" -> ServerMode.run(rest);
                // The client mode is its own class; it is looked up by name.
                case "client" -> Class.forName("juke.host.ClientMode").getMethod("run", String[].class)
                        .invoke(null, (Object) rest);
                default -> {
                    System.err.println("usage: server [--port P] [--op NAME]... [--vanilla] [--dir DIR]"
                            + " | client --name NAME [--connect HOST:PORT] [--dir DIR]");
                    System.exit(2);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // Threads the mod may have left behind do not keep a finished launcher alive.
        System.exit(0);
    }

    /** Makes {@code dir} (the working directory when null) the game directory; returns it. */
    public static Path useGameDir(String dir) throws IOException {
        Path gameDir = Path.of(dir == null ? "" : dir).toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        System.setProperty("juke.gameDir", gameDir.toString());
        return gameDir;
    }

    /** Constructs the {@code @Mod} class with a fresh loading context (and mod event bus); returns the context. */
    public static FMLJavaModLoadingContext loadMod(String className) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        Mod mod = type.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalStateException(className + " is not a @Mod class");
        }
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(new EventBus());
        type.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        System.out.println("[launcher] loaded mod " + mod.value());
        return context;
    }
}
