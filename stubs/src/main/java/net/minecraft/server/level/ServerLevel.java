// Stand-in for Minecraft's ServerLevel, written from Juke's calls; not the game's code.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

/** The running server's world. */
public class ServerLevel extends Level {
}
