// Stand-in for Minecraft's SoundEvents, written from Juke's calls; not the game's code.
package net.minecraft.sounds;

/** The sounds Juke plays. */
public final class SoundEvents {
    public static final SoundEvent FIREWORK_ROCKET_BLAST = new SoundEvent();
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = new SoundEvent();

    private SoundEvents() {
    }
}
