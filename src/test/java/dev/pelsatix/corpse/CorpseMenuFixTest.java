/*
 * Loads the mods through GameLoader and checks that the Addon was created under its mod id and its
 * mixin config handed to Mixin. It then opens the corpse menu through the game class loader twice:
 * with a buffer id found in the level, the menu must hold that corpse; with an id not found, it
 * must hold a new corpse in the player's level, at the player's position, that was never added to
 * the level.
 */
package dev.pelsatix.corpse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.corpse.entities.CorpseEntity;
import de.maxhenkel.corpse.gui.CorpseContainerBase;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.GameLoader;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

class CorpseMenuFixTest {
    @Test
    void loadingCreatesTheAddonAndHandsItsConfigToMixin() throws Exception {
        assertInstanceOf(Addon.class, GameLoader.load().get("corpse_menu_fix"));
        assertTrue(MixinEnvironment.getDefaultEnvironment().getMixinConfigs()
                .contains("corpse_menu_fix.mixins.json"));
    }

    @Test
    void missingCorpseOpensOnPlaceholderAtPlayerAndPresentCorpseOnItself() throws Exception {
        Level level = new Level();
        Player player = new Player(level);
        // The placeholder is expected to copy these coordinates, while the real corpse keeps the
        // default position.
        player.setPos(1.5, 64, -2.5);
        level.addFreshEntity(player);
        CorpseEntity corpse = new CorpseEntity(level);
        level.addFreshEntity(corpse);
        Inventory inventory = new Inventory(player);

        CorpseContainerBase present = GameLoader.openCorpseMenu(
                1, inventory, new RegistryFriendlyByteBuf().writeInt(corpse.getId()));
        assertEquals(1, present.containerId);
        assertSame(corpse, present.corpse);

        CorpseContainerBase missing = GameLoader.openCorpseMenu(
                2, inventory, new RegistryFriendlyByteBuf().writeInt(-1));
        CorpseEntity placeholder = missing.corpse;
        assertEquals(2, missing.containerId);
        assertSame(level, placeholder.level());
        assertEquals(1.5, placeholder.getX());
        assertEquals(64, placeholder.getY());
        assertEquals(-2.5, placeholder.getZ());
        // The placeholder stays out of the level, so looking up its own id finds nothing.
        assertNull(level.getEntity(placeholder.getId()));
    }
}
