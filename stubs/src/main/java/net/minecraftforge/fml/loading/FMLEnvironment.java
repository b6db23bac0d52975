// Stand-in for Forge's FMLEnvironment, written from Juke's calls; not Forge's code.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The running side; the launcher sets it before loading the mod. */
public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
