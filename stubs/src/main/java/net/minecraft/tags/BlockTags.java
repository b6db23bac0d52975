// Stand-in for Minecraft's BlockTags, written from Juke's calls; not the game's code.
package net.minecraft.tags;

import net.minecraft.world.level.block.state.BlockState;

/** Block groups the mod checks. */
public final class BlockTags {
    public static final TagKey<BlockState> FIRE = new TagKey<>();

    private BlockTags() {
    }
}
