// Stand-in for Minecraft's ServerData, written from Juke's calls; not the game's code.
package net.minecraft.client.multiplayer;

/** A server entry: a name and an address. */
public class ServerData {
    public final String name;
    public final String ip;
    public final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public enum Type {
        LAN, OTHER
    }
}
