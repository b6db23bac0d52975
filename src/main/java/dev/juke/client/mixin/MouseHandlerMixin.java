/*
 * Intercepts mouse button events before the vanilla handler and, while a duel invite is pending,
 * turns a press on the invite toast into the matching JukeClient accept or decline call. The
 * cursor is read in GUI-scaled coordinates and hit-tested by DuelToastRenderer against the scaled
 * screen width. A hit cancels the event so the game never sees it, while misses, releases and
 * repeats pass through unchanged.
 */
package dev.juke.client.mixin;

import com.mojang.blaze3d.platform.Window;

import dev.juke.client.DuelInvite;
import dev.juke.client.DuelToastRenderer;
import dev.juke.client.JukeClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    @Shadow @Final private Minecraft minecraft;
    @Shadow public abstract double getScaledXPos(Window window);
    @Shadow public abstract double getScaledYPos(Window window);

    /**
     * A button press on the pending duel invite toast accepts or declines the invite and is not
     * passed on to the game.
     */
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void juke$duelToastClick(long window, MouseButtonInfo button, int action, CallbackInfo ci) {
        Window frame = minecraft.getWindow();
        // Events for any other window handle are left to vanilla.
        if (window != frame.handle()) {
            return;
        }
        juke$click(action, getScaledXPos(frame), getScaledYPos(frame), frame, ci);
    }

    @Unique
    private static void juke$click(int action, double scaledX, double scaledY, Window window, CallbackInfo ci) {
        if (action != GLFW.GLFW_PRESS) {
            return;
        }
        DuelInvite invite = JukeClient.pendingDuelInvite();
        if (invite == null) {
            return;
        }
        // Hit-testing uses the same GUI-scaled units that getScaledXPos and getScaledYPos return.
        DuelToastRenderer.Hit hit = DuelToastRenderer.hit(scaledX, scaledY, window.getGuiScaledWidth());
        if (hit == DuelToastRenderer.Hit.NONE) {
            return;
        }
        if (hit == DuelToastRenderer.Hit.ACCEPT) {
            JukeClient.acceptDuelInvite();
        } else {
            JukeClient.declineDuelInvite();
        }
        // Only reached for ACCEPT or DECLINE, so a click is consumed only when it acted on the
        // invite.
        ci.cancel();
    }
}
