/*
 * A Mixin config plugin that decides, per mixin, whether to apply it, and rewrites the target
 * after one particular mixin is applied. shouldApplyMixin reads the target class, declines mixins
 * whose change the class already holds, and otherwise defers to CompatibilitySupport.verify; any
 * exception or linkage error is turned into a logged skip and false. postApply acts only for
 * CastingCapacityMixin: it redirects the tank reads that feed chase to CapacityVisual.fromTank and
 * removes the I2D after each. The remaining callbacks do nothing or return null.
 */
package dev.pelsatix.corpse;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ExistingPatchGuard implements IMixinConfigPlugin {
    @Override
    public void onLoad(String package_) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(
            Set<String> mine, Set<String> others) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
            String target, ClassNode targetClass,
            String mixin, IMixinInfo info) {
    }

    @Override
    public void postApply(
            String target, ClassNode targetClass,
            String mixin, IMixinInfo info) {
        // Every other mixin leaves the applied class untouched.
        if (!mixin.endsWith("CastingCapacityMixin")) {
            return;
        }
        int patched = 0;
        for (MethodNode method : targetClass.methods) {
            // Iterates over a snapshot because remove(convert) below edits the live instruction
            // list.
            for (var instruction : method.instructions.toArray()) {
                if (!(instruction instanceof MethodInsnNode call)
                        || !call.owner.equals(
                        "net/neoforged/neoforge/fluids"
                                + "/capability/templates/FluidTank")
                        || !call.name.equals("getFluidAmount")
                        || !call.desc.equals("()I")) {
                    continue;
                }
                // Same match as CompatibilitySupport.capacityVisualArguments (next real
                // instruction I2D, chase within six real instructions), so the rewrite finds the
                // count the pre-check accepted.
                var convert = call.getNext();
                while (convert != null
                        && convert.getOpcode() < 0) {
                    convert = convert.getNext();
                }
                if (convert == null
                        || convert.getOpcode()
                        != Opcodes.I2D) {
                    continue;
                }
                var next = convert.getNext();
                boolean chased = false;
                int inspected = 0;
                while (next != null && inspected < 6) {
                    if (next.getOpcode() < 0) {
                        next = next.getNext();
                        continue;
                    }
                    inspected++;
                    if (next instanceof MethodInsnNode chase
                            && chase.owner.equals(
                            "net/createmod/catnip"
                                    + "/animation"
                                    + "/LerpedFloat")
                            && chase.name.equals("chase")) {
                        chased = true;
                        break;
                    }
                    next = next.getNext();
                }
                if (!chased) {
                    continue;
                }
                // Read the tank through CapacityVisual, which already
                // yields a double, so the int-to-double conversion goes.
                call.setOpcode(Opcodes.INVOKESTATIC);
                call.owner = "dev/pelsatix/capacity"
                        + "/CapacityVisual";
                call.name = "fromTank";
                call.desc = "(Lnet/neoforged/neoforge/fluids"
                        + "/capability/templates/FluidTank;)D";
                call.itf = false;
                method.instructions.remove(convert);
                patched++;
            }
        }
        // This runs after application and is not caught here, so a count outside one to two fails
        // the apply instead of becoming a skip.
        if (patched < 1 || patched > 2) {
            throw new IllegalStateException(
                    "Expected one or two casting visual"
                            + " arguments, found " + patched);
        }
    }

    @Override
    public boolean shouldApplyMixin(
            String target, String mixin) {
        try {
            var targetClass = CompatibilitySupport.read(
                    target);
            // Skip mixins whose change the target already carries.
            for (MethodNode method :
                    targetClass.methods) {
                // The check is by method name only; the descriptor is not compared.
                if (mixin.endsWith("CorpseMenuMixin")
                        && method.name.equals(
                        "steamsteel$ensureCorpseEntity")) {
                    return false;
                }
                // The target counts as already changed when onLivingDrops loads the
                // "quark:stoneling" string constant.
                if (mixin.endsWith("StonelingDropsMixin")
                        && method.name.equals(
                        "onLivingDrops")) {
                    for (var instruction :
                            method.instructions.toArray()) {
                        if (instruction
                                instanceof LdcInsnNode ldc
                                && "quark:stoneling"
                                .equals(ldc.cst)) {
                            return false;
                        }
                    }
                }
                // Any call named getIngredients inside getRecipe counts, whatever its owner or
                // descriptor.
                if (mixin.endsWith("StoveRecipeMixin")
                        && method.name.equals("getRecipe")) {
                    for (var instruction :
                            method.instructions.toArray()) {
                        if (instruction instanceof
                                MethodInsnNode call
                                && call.name.equals(
                                "getIngredients")) {
                            return false;
                        }
                    }
                }
                // Only the first constructor found is examined. BIPUSH or SIPUSH operand 144 leads
                // to verification even when 1000 is also present; 1000 alone means already changed
                // and skipped; neither throws, and the catch below turns that into a skip.
                if (mixin.endsWith(
                        "CastingCapacityMixin")
                        && method.name.equals("<init>")) {
                    boolean current = false;
                    boolean patched = false;
                    for (var instruction :
                            method.instructions.toArray()) {
                        if (instruction
                                instanceof IntInsnNode push) {
                            current |= push.operand
                                    == 144;
                            patched |= push.operand
                                    == 1000;
                        }
                    }
                    if (current) {
                        return CompatibilitySupport
                                .verify(
                                        targetClass,
                                        mixin);
                    }
                    if (patched) {
                        return false;
                    }
                    throw new IllegalStateException(
                            "Casting capacity"
                                    + " constructor changed");
                }
            }
            // Reached when no method matched a rule above, so the mixin goes through the full
            // contract check.
            return CompatibilitySupport.verify(
                    targetClass, mixin);
        } catch (Exception | LinkageError failure) {
            return CompatibilitySupport.skip(
                    target, mixin, failure);
        }
    }
}
