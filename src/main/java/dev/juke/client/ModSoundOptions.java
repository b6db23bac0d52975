package dev.juke.client;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Mod-owned audio options kept with the client's other local settings. */
public final class ModSoundOptions {
    private static final String VOLUME_KEY = "options.juke.songVolume";

    private ModSoundOptions() {}

    /** Song volume option, shown as a percentage and saved to the client settings on change. */
    public static OptionInstance<Double> songVolume() {
        // The settings object is captured by the save callback, so each change writes to the same
        // instance loaded here.
        ClientSettings settings = ClientSettings.load();
        return new OptionInstance<>(VOLUME_KEY,
            OptionInstance.cachedConstantTooltip(Component.translatable(VOLUME_KEY + ".tooltip")),
            (caption, value) -> CommonComponents.optionNameValue(caption,
                Component.literal(Math.round(value * 100.0) + "%")),
            OptionInstance.UnitDouble.INSTANCE,
            (double) settings.volume,
            value -> settings.setVolume(value.floatValue()));
    }
}
