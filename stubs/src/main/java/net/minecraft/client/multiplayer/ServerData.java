// Stand-in for Minecraft's ServerData, written from Juke's calls; not the game's code.
package net.minecraft.client.multiplayer;

/** A server entry: a name and an address (the stand-in keeps no server list). */
public class ServerData {
    public ServerData(String name, String ip, Type type) {
    }

    public enum Type {
        OTHER
    }
}
