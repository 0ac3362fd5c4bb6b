/*
 * Intercepts the corpse container factory's create method, which builds a corpse menu from a
 * network buffer, at its Optional.orElse call. A present entity is returned unchanged; an empty
 * Optional gets a new corpse entity in the player's level instead of the factory's fallback.
 */
package dev.pelsatix.corpse.mixin;

import de.maxhenkel.corpse.entities.CorpseEntity;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "de.maxhenkel.corpse.gui.CorpseContainerFactory", remap = false)
public abstract class CorpseMenuMixin {
	/**
	 * Applies to every orElse call in create; the trailing parameters receive create's own
	 * arguments in order.
	 */
	@Redirect(
		method = "create(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/network/RegistryFriendlyByteBuf;)Lde/maxhenkel/corpse/gui/CorpseContainerBase;",
		at = @At(value = "INVOKE", target = "Ljava/util/Optional;orElse(Ljava/lang/Object;)Ljava/lang/Object;"),
		remap = false
	)
	private Object menuFix$missingEntity(Optional<?> optionalEntity, Object fallback, int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		// The original fallback argument is discarded, so null here means the Optional was empty.
		Object entity = optionalEntity.orElse(null);
		if (entity != null) {
			return entity;
		}
		// No corpse entity known on this side; open the menu with a placeholder at the player's position
		CorpseEntity corpseEntity = new CorpseEntity(inventory.player.level());
		// The position matters because it is the player's current coordinates.
		corpseEntity.setPos(inventory.player.getX(), inventory.player.getY(), inventory.player.getZ());
		return corpseEntity;
	}
}
