/*
 * Stand-in for the Corpse mod's menu factory, the target of CorpseMenuMixin: reads the corpse's
 * entity id from the buffer and looks it up in the player's level. Unmended, a corpse that is not
 * there gives a menu on null.
 */
package de.maxhenkel.corpse.gui;

import de.maxhenkel.corpse.entities.CorpseEntity;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public class CorpseContainerFactory {
    public CorpseContainerBase create(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        Entity entity = inventory.player.level().getEntity(buffer.readInt());
        Optional<CorpseEntity> corpse = entity instanceof CorpseEntity found
                ? Optional.of(found) : Optional.empty();
        return new CorpseContainerBase(id, inventory, corpse.orElse(null));
    }
}
