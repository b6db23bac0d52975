// Stand-in for Forge's FMLPaths, written from Juke's calls; not Forge's code.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game's config folder. */
public enum FMLPaths {
    CONFIGDIR;

    /** {@code config} in the game directory: the system property juke.gameDir when set, else the working directory. */
    public Path get() {
        return Path.of(System.getProperty("juke.gameDir", "")).toAbsolutePath().normalize().resolve("config");
    }
}
