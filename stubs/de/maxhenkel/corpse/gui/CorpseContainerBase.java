/*
 * Stand-in for the Corpse mod's corpse menu: its id, the player's inventory and the corpse it
 * opened on.
 */
package de.maxhenkel.corpse.gui;

import de.maxhenkel.corpse.entities.CorpseEntity;

import net.minecraft.world.entity.player.Inventory;

public class CorpseContainerBase {
    public final int containerId;
    public final Inventory inventory;
    public final CorpseEntity corpse;

    public CorpseContainerBase(int containerId, Inventory inventory, CorpseEntity corpse) {
        this.containerId = containerId;
        this.inventory = inventory;
        this.corpse = corpse;
    }
}
