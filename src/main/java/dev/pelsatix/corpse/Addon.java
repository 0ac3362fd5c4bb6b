/*
 * Declares an empty mod entry class under the annotation's mod id; it holds no logic.
 */
package dev.pelsatix.corpse;

import net.neoforged.fml.common.Mod;

@Mod("corpse_menu_fix")
public final class Addon {
}
