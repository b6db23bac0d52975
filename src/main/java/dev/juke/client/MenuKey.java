package dev.juke.client;

import dev.juke.client.platform.ClientPlatform;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

/** The key that opens the Juke! menu, the only way in on a server without Juke. */
final class MenuKey {
    /** Default key code of the binding (J). */
    private static final int DEFAULT_KEY = GLFW.GLFW_KEY_J;

    private static KeyMapping key;

    private MenuKey() {}

    static void register() {
        key = ClientPlatform.registerKeyMapping(new KeyMapping("key.juke.menu", DEFAULT_KEY, LaneKeyMappings.CATEGORY));
    }

    /**
     * Each press asks the backend for the menu, but only in a world and while no Juke! screen is
     * up. Outside a world no backend is chosen, so the next connection still picks its own.
     */
    static void tick(Minecraft client) {
        while (key.consumeClick()) {
            if (client.player != null && client.getConnection() != null && !JukeClient.showingOwnUi())
                ClientConnection.openMenu();
        }
    }
}
