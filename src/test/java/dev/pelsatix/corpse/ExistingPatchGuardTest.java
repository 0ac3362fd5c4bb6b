/*
 * Tests ExistingPatchGuard.shouldApplyMixin on the shipped factory stub and on three nested
 * classes, which the guard reads by name. The test expects true, with no output, only for the
 * stub, whose create calls Optional.orElse. It expects false with no output for a class that
 * already has the steamsteel$ensureCorpseEntity method. For a class that lacks the orElse call or
 * lacks create, it expects false and exactly one warning line naming mod, version, target, mixin
 * and reason.
 */
package dev.pelsatix.corpse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.corpse.gui.CorpseContainerBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

import org.junit.jupiter.api.Test;

/**
 * The nested classes stand for other versions of the Corpse mod's menu factory; the guard reads
 * them by name through the Mixin service's bytecode provider, as it reads the real target.
 */
class ExistingPatchGuardTest {
    /**
     * Passed as the mixin argument; each warning must echo it after mixin=.
     */
    private static final String MIXIN = "dev.pelsatix.corpse.mixin.CorpseMenuMixin";
    private final ExistingPatchGuard guard = new ExistingPatchGuard();

    static class AlreadyPatchedFactory {
        public CorpseContainerBase create(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
            return new CorpseContainerBase(id, inventory, null);
        }

        /**
         * Its name alone is what the guard is expected to take as a sign of an existing patch; the
         * body is never run.
         */
        private void steamsteel$ensureCorpseEntity() {
        }
    }

    /**
     * It has create but no Optional.orElse call, so the awaited injection point is found 0 times.
     */
    static class NoOrElseFactory {
        public CorpseContainerBase create(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
            return new CorpseContainerBase(id, inventory, null);
        }
    }

    /**
     * With no create method, the method selector matches nothing.
     */
    static class NoCreateFactory {
    }

    /**
     * Runs the guard for the target and returns the lines it wrote to standard error, where the
     * Mixin service's logger prints warnings.
     */
    private List<String> warnings(String target, boolean expected) {
        // The real stream is restored in finally, so a failed assertion does not leave later tests
        // writing into this buffer.
        PrintStream standardError = System.err;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Autoflush makes each printed warning reach the buffer before it is read.
        System.setErr(new PrintStream(written, true));
        try {
            assertEquals(expected, guard.shouldApplyMixin(target, MIXIN));
        } finally {
            System.setErr(standardError);
        }
        // Empty output gives an empty list, which is how the silent cases are checked.
        return written.toString().lines().toList();
    }

    @Test
    void shippedTargetLetsTheMixinThrough() {
        // The shipped stub calls orElse inside create, so the mixin is let through without a
        // warning.
        assertTrue(warnings("de.maxhenkel.corpse.gui.CorpseContainerFactory", true).isEmpty());
    }

    @Test
    void alreadyPatchedTargetIsLeftAloneWithoutWarning() {
        assertTrue(warnings(AlreadyPatchedFactory.class.getName(), false).isEmpty());
    }

    @Test
    void changedTargetsAreSkippedWithOneWarningLine() {
        List<String> noOrElse = warnings(NoOrElseFactory.class.getName(), false);
        assertEquals(1, noOrElse.size());
        assertTrue(noOrElse.get(0).contains("[SS_COMPAT_SKIP] mod=corpse_menu_fix version=1.0.1 target="
                + NoOrElseFactory.class.getName() + " mixin=" + MIXIN
                + " reason=IllegalStateException: Injection contract changed: INVOKE"
                + " Ljava/util/Optional;orElse(Ljava/lang/Object;)Ljava/lang/Object;"), noOrElse.get(0));
        assertTrue(noOrElse.get(0).contains("found 0; this fix was NOT applied."), noOrElse.get(0));

        List<String> noCreate = warnings(NoCreateFactory.class.getName(), false);
        assertEquals(1, noCreate.size());
        assertTrue(noCreate.get(0).contains(
                "reason=IllegalStateException: Injection contract changed: method selector"), noCreate.get(0));
    }
}
