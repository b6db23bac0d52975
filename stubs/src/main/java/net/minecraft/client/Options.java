// Stand-in for Minecraft's Options, written from Juke's calls; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The game settings, kept in {@code options.txt} in the game directory as {@code name:value} lines. */
public final class Options {
    private final Path file;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", null, null,
            new OptionInstance.IntRange(30, 110), 70, value -> { });
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public String languageCode = "en_us";
    /** The key mappings added to the game's controls. */
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    Options(Path gameDirectory) {
        this.file = gameDirectory.resolve("options.txt");
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public void addKeyMapping(KeyMapping mapping) {
        keyMappings.add(mapping);
    }

    /** Reads the file, if there is one; key bindings apply to the mappings made so far. */
    public void load() {
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon);
                String value = line.substring(colon + 1);
                try {
                    if (name.equals("fov")) fov.set(Integer.parseInt(value));
                    else if (name.equals("lang")) languageCode = value;
                    else for (KeyMapping mapping : keyMappings)
                        if (name.equals("key_" + mapping.getName()))
                            mapping.setKey(InputConstants.Type.KEYBOARD.getOrCreate(Integer.parseInt(value)));
                } catch (NumberFormatException ignored) {
                    // A bad line keeps its default.
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        KeyMapping.resetMapping();
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("fov:" + fov.get());
        lines.add("lang:" + languageCode);
        for (KeyMapping mapping : keyMappings)
            lines.add("key_" + mapping.getName() + ":" + mapping.getKey().value());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
