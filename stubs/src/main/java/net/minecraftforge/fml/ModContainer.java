// Stand-in for Forge's ModContainer, written from Juke's calls; not Forge's code.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/** A mod known to the loader. */
public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) {
        this.info = info;
    }

    public IModInfo getModInfo() {
        return info;
    }
}
