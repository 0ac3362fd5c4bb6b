/*
 * Stand-in for NeoForge's loader, its part and no more: reads each META-INF/neoforge.mods.toml on
 * the class path, hands its [[mixins]] configs to Mixin and brings Mixin to its DEFAULT phase,
 * creates the class annotated @Mod with each [[mods]] id, loads the game's classes (net.minecraft,
 * de.maxhenkel) through Mixin's transformer, and opens the Corpse mod's menu as the client does.
 * Its main is the example start.
 */
package net.neoforged.fml.loading;

import de.maxhenkel.corpse.entities.CorpseEntity;
import de.maxhenkel.corpse.gui.CorpseContainerBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class GameLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static Map<String, Object> mods;
    private static ClassLoader game;

    private GameLoader() {
    }

    /**
     * Loads the mods once and returns them by mod id.
     */
    public static synchronized Map<String, Object> load() throws Exception {
        if (mods != null) {
            return mods;
        }
        ClassLoader classes = GameLoader.class.getClassLoader();
        List<Path> roots = new ArrayList<>();
        List<String> modIds = new ArrayList<>();
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(classes.getResources("META-INF/neoforge.mods.toml"))) {
            Path file = Path.of(url.toURI());
            roots.add(file.getParent().getParent());
            String table = "";
            for (String line : Files.readAllLines(file)) {
                line = line.strip();
                int equals = line.indexOf('=');
                if (line.startsWith("[")) {
                    table = line;
                } else if (equals > 0) {
                    String key = line.substring(0, equals).strip();
                    String value = line.substring(equals + 1).strip().replace("\"", "");
                    if (table.equals("[[mods]]") && key.equals("modId")) {
                        modIds.add(value);
                    } else if (table.equals("[[mixins]]") && key.equals("config")) {
                        configs.add(value);
                    }
                }
            }
        }
        MixinBootstrap.init();
        configs.forEach(Mixins::addConfiguration);
        GameMixinService service = (GameMixinService) MixinService.getService();
        service.gotoPhase(Phase.DEFAULT);
        game = new GameClassLoader(classes, service.transformer());
        Map<String, Object> created = new LinkedHashMap<>();
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(
                        path -> path.toString().endsWith(".class"))::iterator) {
                    ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                    for (AnnotationNode annotation : node.visibleAnnotations == null
                            ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                        if (annotation.desc.equals(MOD) && modIds.contains(annotation.values.get(1))) {
                            created.put((String) annotation.values.get(1), Class.forName(node.name.replace('/', '.'),
                                    true, game).getDeclaredConstructor().newInstance());
                        }
                    }
                }
            }
        }
        mods = created;
        return mods;
    }

    /**
     * The client's part in opening a menu the server sent: hands the menu id, the player's
     * inventory and the server's buffer to the Corpse mod's menu factory, loaded as a game class.
     */
    public static CorpseContainerBase openCorpseMenu(
            int id, Inventory inventory, RegistryFriendlyByteBuf buffer) throws Exception {
        load();
        Class<?> factory = Class.forName("de.maxhenkel.corpse.gui.CorpseContainerFactory", true, game);
        return (CorpseContainerBase) factory
                .getMethod("create", int.class, Inventory.class, RegistryFriendlyByteBuf.class)
                .invoke(factory.getConstructor().newInstance(), id, inventory, buffer);
    }

    /**
     * Loads the mods, then opens the corpse menu once for a corpse in the level and once for an
     * id that no entity in the level has.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Loaded mods: " + load().keySet());
        Level level = new Level();
        Player player = new Player(level);
        player.setPos(1.5, 64, -2.5);
        level.addFreshEntity(player);
        CorpseEntity corpse = new CorpseEntity(level);
        corpse.setPos(8, 63, 4);
        level.addFreshEntity(corpse);
        Inventory inventory = new Inventory(player);
        int[] corpseIds = {corpse.getId(), 999};
        for (int menuId = 1; menuId <= corpseIds.length; menuId++) {
            CorpseEntity opened = openCorpseMenu(menuId, inventory,
                    new RegistryFriendlyByteBuf().writeInt(corpseIds[menuId - 1])).corpse;
            System.out.println(opened == null
                    ? "menu " + menuId + " opened on no corpse"
                    : String.format("menu %d for corpse id %d opened on %s, in %s, at %.1f %.1f %.1f",
                            menuId, corpseIds[menuId - 1],
                            opened == corpse ? "the corpse in the level"
                                    : level.getEntity(opened.getId()) == null
                                    ? "a placeholder corpse not added to the level" : "another entity",
                            opened.level() == level ? "the player's level" : "another level",
                            opened.getX(), opened.getY(), opened.getZ()));
        }
    }

    /**
     * Passes each game class through Mixin's transformer; a class the transformer changed is
     * defined here, and any other is left to the parent, so the game's callers share one copy.
     */
    private static final class GameClassLoader extends ClassLoader {
        private final IMixinTransformer transformer;

        GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
            super(parent);
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("net.minecraft.") && !name.startsWith("de.maxhenkel.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    bytes = in.readAllBytes();
                } catch (IOException failure) {
                    throw new ClassNotFoundException(name, failure);
                }
                byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                return Arrays.equals(bytes, transformed) ? super.loadClass(name, resolve)
                        : defineClass(name, transformed, 0, transformed.length);
            }
        }
    }
}
