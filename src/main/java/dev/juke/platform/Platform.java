package dev.juke.platform;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/** The mod's view of the loader: folders and mod metadata. */
public final class Platform {
    private Platform() {}

    /** The game's config folder. */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /** The mod's version from its metadata, empty when the mod is not loaded. */
    public static Optional<String> modVersion() {
        return ModList.get().getModContainerById("juke").map(mod -> mod.getModInfo().getVersion());
    }
}
