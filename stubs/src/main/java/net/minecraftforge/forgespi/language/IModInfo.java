// Stand-in for Forge's IModInfo, written from Juke's calls; not Forge's code.
package net.minecraftforge.forgespi.language;

/** A mod's metadata from its {@code META-INF/mods.toml}. */
public interface IModInfo {
    String getVersion();
}
