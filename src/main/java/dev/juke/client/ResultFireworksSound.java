package dev.juke.client;

import dev.juke.render.ResultFireworks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Plays a firework blast for each result shell as it appears, timed from the same
 * {@link ResultFireworks} schedule the results screen draws.
 */
final class ResultFireworksSound {
    private static final SoundEvent[] BLASTS = {
        SoundEvents.FIREWORK_ROCKET_BLAST,
        SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
    };

    /** The newest shell already heard; -1 before the first. */
    private int lastCracked = -1;

    /** Forgets the shells already heard. */
    void reset() {
        lastCracked = -1;
    }

    void tick(ClientSession session) {
        // finishedAt of 0 means no finish time has been set, so there is nothing to time from.
        if (!session.finished || session.finishedAt == 0L || session.settings.reducedMotion) return;

        // Seconds since the finish, as a float.
        float age = (System.nanoTime() - session.finishedAt) / 1_000_000_000f;

        int shell = ResultFireworks.shellAt(age);
        // Plays at most one blast per tick: if several shells started since the last tick, only
        // the newest sounds.
        if (shell <= lastCracked) return;
        lastCracked = shell;

        playBlast(shell);
    }

    private static void playBlast(int shell) {
        // Alternates plain and large blasts by shell index.
        SoundEvent event = BLASTS[Math.floorMod(shell, BLASTS.length)];
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, 1f));
    }
}
