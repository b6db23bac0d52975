// Stand-in for Minecraft's LocalPlayer, written from Juke's calls; not the game's code.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.Level;

/** This client's player; its UUID is the offline-mode one derived from the name, as the server's. */
public class LocalPlayer extends Avatar {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, PlayerInfo.Profile.offline(name).id(), name);
        setPos(0.5, Level.GROUND, 0.5);
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(getUUID());
    }
}
