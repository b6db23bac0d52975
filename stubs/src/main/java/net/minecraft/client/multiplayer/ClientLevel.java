// Stand-in for Minecraft's ClientLevel, written from Juke's calls; not the game's code.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The world as this client sees it: the flat overworld and the entities it knows. */
public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }
}
