package dev.juke.client.mixin;

import dev.juke.client.JukeClient;
import dev.juke.client.RhythmScreen;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the client is capturing, key events are routed to the rhythm screen instead of the game.
 */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardMixin {

    /**
     * HEAD and cancellable, so a captured key never reaches vanilla handling, key bindings
     * included.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void juke$capture(long handle, int action, KeyEvent event, CallbackInfo ci) {
        juke$handle(action, event, ci);
    }

    @Unique
    private static void juke$handle(int action, KeyEvent event, CallbackInfo ci) {
        if (!JukeClient.capturing()) {
            return;
        }
        int key = event.key();
        // These two key ranges always reach the game.
        if ((key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F12)
                || (key >= GLFW.GLFW_KEY_F13 && key <= GLFW.GLFW_KEY_F24)) {
            return;
        }
        // The skipped vanilla handler would have reported the input to the frame-rate limiter.
        Minecraft.getInstance().getFramerateLimitTracker().onInputReceived();
        RhythmScreen screen = JukeClient.screen();
        if (screen != null) {
            // Repeat events, which are neither press nor release, are swallowed without reaching
            // the screen.
            if (action == GLFW.GLFW_RELEASE) {
                screen.keyReleased(event);
            } else if (action == GLFW.GLFW_PRESS) {
                screen.keyPressed(event);
            }
        }
        // Cancelled even when there is no screen, so capturing always blocks the game's key
        // handling.
        ci.cancel();
    }
}
