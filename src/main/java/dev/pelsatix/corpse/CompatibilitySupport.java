/*
 * Checks that a target class still has everything a mixin's annotations rely on, and reports
 * mixins that are skipped. read loads a target ClassNode through the Mixin service's bytecode
 * provider. verify and verifyOne read the mixin's own class file and match each @Shadow field and
 * method against the target and its superclasses, and each @Inject, @Redirect or @ModifyConstant
 * against the bytecode of the methods it selects. A mismatch is never reported as false: require
 * throws IllegalStateException, so callers catch it and pass it to skip, which logs one warning
 * line and returns false.
 */
package dev.pelsatix.corpse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.MixinService;

final class CompatibilitySupport {
    /**
     * Written into the warning line that skip logs.
     */
    private static final String MOD = "corpse_menu_fix";
    private static final String VERSION = "1.0.1";
    /**
     * Descriptor prefix of the injector annotations; verifyOne appends a kind and ";" to get, for
     * example, the full descriptor of Inject.
     */
    private static final String INJECT =
            "Lorg/spongepowered/asm/mixin/injection/";

    /**
     * Takes a dotted binary name, so the superclass walks below turn internal slash names into
     * dots before calling it; a null node becomes a NullPointerException carrying the class name,
     * which callers treat like any other failure.
     */
    static ClassNode read(String name)
            throws IOException, ClassNotFoundException {
        return Objects.requireNonNull(
                MixinService.getService().getBytecodeProvider()
                        .getClassNode(name, true),
                "Loader returned no bytecode for " + name);
    }

    /**
     * Returns true or throws; it never returns false, so a broken contract reaches the caller only
     * as an exception.
     */
    static boolean verify(ClassNode target, String ownMixin)
            throws IOException, ClassNotFoundException {
        verifyOne(target, ownMixin);
        if (MOD.equals("tfmg_mixer_blade_fix")) {
            String targetPackage =
                    "com.drmangotea.tfmg.content.machinery.vat."
                            + "industrial_mixer.";
            String mixinPackage = ownMixin.substring(
                    0, ownMixin.lastIndexOf('.') + 1);
            String[][] names = {
                    {"IndustrialMixerBlock", "MixerBlockMixin"},
                    {"IndustrialMixerBlockEntity",
                            "MixerEntityMixin"},
                    {"IndustrialMixerBlockEntity$MixerMode",
                            "MixerModeMixin"}
            };
            for (String[] pair : names) {
                verifyOne(target.name.equals(
                        (targetPackage + pair[0]).replace('.', '/'))
                        ? target : read(targetPackage + pair[0]),
                        mixinPackage + pair[1]);
            }
        }
        return true;
    }

    /**
     * ownMixin is the mixin's fully qualified dotted name; every check ends in require, so the
     * first mismatch aborts the rest.
     */
    private static void verifyOne(
            ClassNode target, String ownMixin)
            throws IOException, ClassNotFoundException {
        // The casting mixin is accepted only when one or two tank reads feed a chase call, the
        // same count that postApply in ExistingPatchGuard insists on when it rewrites them.
        if (ownMixin.endsWith("CastingCapacityMixin")) {
            int visuals = capacityVisualArguments(target);
            require(visuals >= 1 && visuals <= 2,
                    "casting visual arguments, expected one or two, found "
                            + visuals);
        }
        // The mixin is parsed from its raw class resource through this class's loader, so its
        // annotations are read exactly as compiled; a missing resource becomes an IOException.
        ClassNode mixin = new ClassNode();
        try (InputStream in = CompatibilitySupport.class
                .getClassLoader()
                .getResourceAsStream(
                        ownMixin.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IOException(
                        "Own mixin resource missing: " + ownMixin);
            }
            new ClassReader(in).accept(mixin, 0);
        }
        // Each @Shadow field must exist on the target or a superclass with the same name,
        // descriptor and static flag; each lookup gets a fresh seen set.
        for (FieldNode field : mixin.fields) {
            if (annotation(field.visibleAnnotations,
                    field.invisibleAnnotations,
                    "Lorg/spongepowered/asm/mixin/Shadow;")
                    != null) {
                require(findField(
                        target, field.name, field.desc,
                        field.access, new HashSet<>()),
                        "shadow field " + field.name + ":"
                                + field.desc);
            }
        }
        for (MethodNode method : mixin.methods) {
            if (annotation(method.visibleAnnotations,
                    method.invisibleAnnotations,
                    "Lorg/spongepowered/asm/mixin/Shadow;")
                    != null) {
                require(findMethod(
                        target, method.name, method.desc,
                        method.access, new HashSet<>()),
                        "shadow method " + method.name
                                + method.desc);
            }
            // A method carrying more than one of these annotations is checked once per kind.
            for (String kind : List.of(
                    "Inject", "Redirect", "ModifyConstant")) {
                AnnotationNode injector = annotation(
                        method.visibleAnnotations,
                        method.invisibleAnnotations,
                        INJECT + kind + ";");
                if (injector == null) {
                    continue;
                }
                // A single selector may be stored either as a List or as a bare String; list turns
                // both into a list.
                Object selectors =
                        value(injector, "method", List.of());
                List<MethodNode> found = new ArrayList<>();
                // A selector matches either name plus descriptor, such as "tick()V", or a bare
                // name, which selects every overload; abstract and native methods are skipped
                // because they have no instructions to match.
                for (Object selector : list(selectors)) {
                    String requested = String.valueOf(selector);
                    for (MethodNode candidate : target.methods) {
                        if ((candidate.access
                                & (Opcodes.ACC_ABSTRACT
                                | Opcodes.ACC_NATIVE)) != 0) {
                            continue;
                        }
                        if (requested.equals(
                                candidate.name + candidate.desc)
                                || requested.equals(candidate.name)) {
                            found.add(candidate);
                        }
                    }
                }
                require(!found.isEmpty(),
                        "method selector " + selectors);
                // A missing or zero require attribute still demands one match; require = 3 demands
                // three across all selected methods.
                int contract = Math.max(1, ((Integer)
                        value(injector, "require", 1)));
                // Only intValue constants are understood, and any other constant form fails the
                // check; matches are summed over all selected methods.
                if (kind.equals("ModifyConstant")) {
                    for (Object constantEntry : list(
                            value(injector, "constant",
                                    List.of()))) {
                        AnnotationNode constant =
                                (AnnotationNode) constantEntry;
                        Object expected = value(
                                constant, "intValue", null);
                        require(expected instanceof Integer,
                                "unsupported constant contract in "
                                        + method.name);
                        int count = 0;
                        for (MethodNode candidate : found) {
                            for (var instruction :
                                    candidate.instructions) {
                                if (Objects.equals(
                                        integer(instruction),
                                        expected)) {
                                    count++;
                                }
                            }
                        }
                        require(count >= contract,
                                "constant " + expected + " in "
                                        + selectors
                                        + ", found " + count);
                    }
                    // A ModifyConstant has no at points, so the injection point loop below is
                    // skipped for it.
                    continue;
                }
                // HEAD counts one per selected method that has any instruction; INVOKE and FIELD
                // rebuild the target string from each instruction, as "L" + owner + ";" + name +
                // desc for calls and with ":" before the descriptor for fields.
                for (Object pointEntry : list(
                        value(injector, "at", List.of()))) {
                    AnnotationNode point =
                            (AnnotationNode) pointEntry;
                    String at = (String)
                            value(point, "value", "");
                    String exact = (String)
                            value(point, "target", "");
                    int count = 0;
                    for (MethodNode candidate : found) {
                        if (at.equals("HEAD")) {
                            if (candidate.instructions.size() > 0) {
                                count++;
                            }
                            continue;
                        }
                        for (var instruction :
                                candidate.instructions) {
                            if (at.equals("INVOKE")
                                    && instruction
                                    instanceof MethodInsnNode call
                                    && exact.equals("L"
                                    + call.owner + ";"
                                    + call.name + call.desc)) {
                                count++;
                            }
                            if (at.equals("FIELD")
                                    && instruction
                                    instanceof FieldInsnNode
                                    field
                                    && exact.equals("L"
                                    + field.owner + ";"
                                    + field.name + ":"
                                    + field.desc)
                                    && ((int) value(point,
                                    "opcode", -1) < 0
                                    || (int) value(point,
                                    "opcode", -1)
                                    == instruction
                                    .getOpcode())) {
                                count++;
                            }
                        }
                    }
                    // The ordinal is zero based, so ordinal 2 needs at least three matches even
                    // when require is 1.
                    int ordinal = (int)
                            value(point, "ordinal", -1);
                    require(count >= Math.max(
                            contract, ordinal + 1),
                            at + " " + exact + " in " + selectors
                                    + ", found " + count);
                }
            }
        }
    }

    /**
     * Walks the superclass chain until java/lang/Object, which is never read; seen stops a class
     * from being visited twice. The XOR with ACC_STATIC compares only the static bit, so
     * visibility and other modifiers may differ.
     */
    private static boolean findField(
            ClassNode owner, String name, String desc,
            int access, Set<String> seen)
            throws IOException, ClassNotFoundException {
        if (!seen.add(owner.name)) {
            return false;
        }
        for (FieldNode field : owner.fields) {
            if (field.name.equals(name)
                    && field.desc.equals(desc)
                    && ((field.access ^ access)
                    & Opcodes.ACC_STATIC) == 0) {
                return true;
            }
        }
        return owner.superName != null
                && !owner.superName.equals("java/lang/Object")
                && findField(read(owner.superName.replace('/', '.')),
                name, desc, access, seen);
    }

    /**
     * Same walk as findField, over methods; the descriptor includes the return type, so an
     * overload that differs only in return type does not match.
     */
    private static boolean findMethod(
            ClassNode owner, String name, String desc,
            int access, Set<String> seen)
            throws IOException, ClassNotFoundException {
        if (!seen.add(owner.name)) {
            return false;
        }
        for (MethodNode method : owner.methods) {
            if (method.name.equals(name)
                    && method.desc.equals(desc)
                    && ((method.access ^ access)
                    & Opcodes.ACC_STATIC) == 0) {
                return true;
            }
        }
        return owner.superName != null
                && !owner.superName.equals("java/lang/Object")
                && findMethod(read(owner.superName.replace('/', '.')),
                name, desc, access, seen);
    }

    /**
     * Returns the int an instruction pushes, or null when it pushes none, so Objects.equals
     * against an Integer is false for other instructions.
     */
    private static Integer integer(AbstractInsnNode instruction) {
        if (instruction instanceof IntInsnNode push
                && (instruction.getOpcode() == Opcodes.BIPUSH
                || instruction.getOpcode() == Opcodes.SIPUSH)) {
            return push.operand;
        }
        if (instruction instanceof LdcInsnNode push
                && push.cst instanceof Integer value) {
            return value;
        }
        return instruction.getOpcode() >= Opcodes.ICONST_M1
                && instruction.getOpcode() <= Opcodes.ICONST_5
                ? instruction.getOpcode() - Opcodes.ICONST_0 : null;
    }

    /**
     * Counts getFluidAmount calls on FluidTank whose next real instruction is I2D and which reach
     * a LerpedFloat chase call within the next six real instructions.
     */
    private static int capacityVisualArguments(
            ClassNode target) {
        int count = 0;
        for (MethodNode method : target.methods) {
            for (var instruction : method.instructions) {
                if (!(instruction instanceof MethodInsnNode call)
                        || !call.owner.equals(
                        "net/neoforged/neoforge/fluids"
                                + "/capability/templates/FluidTank")
                        || !call.name.equals("getFluidAmount")
                        || !call.desc.equals("()I")) {
                    continue;
                }
                AbstractInsnNode convert = call.getNext();
                // Pseudo nodes such as labels, line numbers and frames report opcode -1 and are
                // stepped over.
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
                int inspected = 0;
                // The window of six counts only real instructions, and the break makes each tank
                // read count at most once.
                while (next != null && inspected < 6) {
                    if (next.getOpcode() < 0) {
                        next = next.getNext();
                        continue;
                    }
                    inspected++;
                    if (next instanceof MethodInsnNode chase
                            && chase.owner.equals(
                            "net/createmod/catnip/animation"
                                    + "/LerpedFloat")
                            && chase.name.equals("chase")) {
                        count++;
                        break;
                    }
                    next = next.getNext();
                }
            }
        }
        return count;
    }

    /**
     * Searches the visible list before the invisible one and returns the first match; either list
     * is null when the member has no annotations of that kind.
     */
    private static AnnotationNode annotation(
            List<AnnotationNode> visible,
            List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> group :
                Arrays.asList(visible, invisible)) {
            if (group == null) {
                continue;
            }
            for (AnnotationNode annotation : group) {
                if (annotation.desc.equals(desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * ASM keeps annotation values as an alternating list of name then value, hence the step of
     * two; absent keys return the caller's fallback, so callers pass the annotation's default
     * there.
     */
    private static Object value(
            AnnotationNode annotation, String key,
            Object fallback) {
        if (annotation.values == null) {
            return fallback;
        }
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (key.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return fallback;
    }

    /**
     * Array-valued attributes arrive as a List, and a single value is wrapped so callers can
     * always iterate.
     */
    private static List<?> list(Object value) {
        return value instanceof List<?> values
                ? values : List.of(value);
    }

    private static void require(boolean fact, String message) {
        if (!fact) {
            throw new IllegalStateException(
                    "Injection contract changed: " + message);
        }
    }

    /**
     * Follows at most eight causes to reach the deepest one, stopping on a self cause, and
     * flattens line breaks so the warning stays on one line. If the Mixin logger cannot be
     * obtained the line goes to standard error, and the result is always false so shouldApplyMixin
     * can return it directly.
     */
    static boolean skip(
            String target, String mixin, Throwable failure) {
        Throwable root = failure;
        for (int i = 0; i < 8 && root.getCause() != null
                && root.getCause() != root; i++) {
            root = root.getCause();
        }
        String reason = root.getClass().getSimpleName()
                + ": "
                + String.valueOf(root.getMessage())
                .replace('\n', ' ').replace('\r', ' ');
        String message = "[SS_COMPAT_SKIP] mod=" + MOD
                + " version=" + VERSION
                + " target=" + target
                + " mixin=" + mixin
                + " reason=" + reason
                + "; this fix was NOT applied. Keep this warning"
                + " when reporting compatibility issues.";
        try {
            MixinService.getService()
                    .getLogger("SteamSteelCompatibility")
                    .warn(message);
        } catch (RuntimeException | LinkageError logger) {
            System.err.println(message);
        }
        return false;
    }
}
