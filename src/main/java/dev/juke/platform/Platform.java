package dev.juke.platform;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraftforge.fml.loading.FMLPaths;

/** The mod's view of the loader: folders and mod metadata. */
public final class Platform {
    private Platform() {}

    /** The game's config folder. */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /** The mod's version from the jar manifest, empty when run from classes. */
    public static Optional<String> modVersion() {
        return Optional.ofNullable(Platform.class.getPackage().getImplementationVersion());
    }
}
