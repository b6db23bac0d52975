// Stand-in for Minecraft's RenderPipeline, written from Juke's calls; not the game's code.
package com.mojang.blaze3d.pipeline;

/** Names how something is drawn; the stand-in draws everything the same way. */
public final class RenderPipeline {
}
