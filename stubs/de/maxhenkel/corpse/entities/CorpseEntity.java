/*
 * Stand-in for the Corpse mod's CorpseEntity.
 */
package de.maxhenkel.corpse.entities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class CorpseEntity extends Entity {
    public CorpseEntity(Level level) {
        super(level);
    }
}
