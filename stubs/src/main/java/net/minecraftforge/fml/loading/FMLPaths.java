// Stand-in for Forge's FMLPaths, written from Juke's calls; not Forge's code.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game's folders: the game directory and its config folder. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    /** The game directory is the system property juke.gameDir when set, else the working directory. */
    public Path get() {
        String dir = System.getProperty("juke.gameDir");
        Path game = Path.of(dir == null || dir.isBlank() ? "" : dir).toAbsolutePath().normalize();
        return this == GAMEDIR ? game : game.resolve("config");
    }
}
