// Stand-in for Minecraft's ResourceKey, written from Juke's calls; not the game's code.
package net.minecraft.resources;

/** The id of an entry (e.g. a dimension) within a registry. */
public record ResourceKey<T>(Identifier registry, Identifier location) {
    public static <T> ResourceKey<T> create(Identifier registry, Identifier location) {
        return new ResourceKey<>(registry, location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
