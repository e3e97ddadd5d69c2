// Stand-in for the Minecraft client with Forge and JEI: it starts the mod as Forge does, applies its
// JEI mixins as Mixin would, and takes what a player types into JEI's search box on standard input.
package net.minecraft.client.main;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IngredientFilter;
import mezz.jei.library.ingredients.TypedIngredient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import static net.minecraft.world.entity.EquipmentSlot.*;
import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.*;

public class Main {
    private static final String FILTER = "mezz.jei.gui.ingredients.IngredientFilter";
    private static final String SEARCH = "getIngredientListUncached";

    private static final Attribute MAX_HEALTH = register("minecraft", "generic.max_health", 20.0);
    private static final Attribute MOVEMENT_SPEED = register("minecraft", "generic.movement_speed", 0.7);
    private static final Attribute LUCK = register("minecraft", "generic.luck", 0.0);
    private static final Attribute CRIT_CHANCE = register("examplemod", "crit_chance", 0.0);
    /** Its aliases collide with vanilla luck's, which was registered first. */
    private static final Attribute EXAMPLE_LUCK = register("examplemod", "luck", 0.0);

    /** The game's ingredients: items, and one fluid that is not an item. */
    public static final List<Object> INGREDIENTS = List.of(
            sword("Wooden Sword", 3, -2.4),
            sword("Iron Sword", 5, -2.4),
            sword("Diamond Sword", 6, -2.4),
            sword("Rapier", 2, -1.6).with(MAINHAND, Attributes.f_22283_, 0.5, MULTIPLY_BASE),
            sword("Knockback Mace", 7, -3.2).with(MAINHAND, Attributes.f_22282_, 1.0, ADDITION),
            new ItemStack("Iron Chestplate").with(CHEST, Attributes.f_22284_, 6, ADDITION),
            new ItemStack("Diamond Helmet").with(HEAD, Attributes.f_22284_, 3, ADDITION)
                    .with(HEAD, Attributes.f_22285_, 2, ADDITION),
            new ItemStack("Netherite Boots").with(FEET, Attributes.f_22284_, 3, ADDITION)
                    .with(FEET, Attributes.f_22285_, 3, ADDITION).with(FEET, Attributes.f_22278_, 0.1, ADDITION)
                    .with(FEET, MOVEMENT_SPEED, 0.02, ADDITION),
            new ItemStack("Crit Charm").with(OFFHAND, CRIT_CHANCE, 15, ADDITION).with(OFFHAND, LUCK, 1, ADDITION)
                    .with(OFFHAND, EXAMPLE_LUCK, 2, ADDITION)
                    .with(HEAD, MAX_HEALTH, 4, ADDITION),
            new ItemStack("Stick"),
            "Water");

    static {
        String[] english = {
            "attribute.name.generic.attack_damage", "Attack Damage",
            "attribute.name.generic.attack_speed", "Attack Speed",
            "attribute.name.generic.attack_knockback", "Attack Knockback",
            "attribute.name.generic.armor", "Armor",
            "attribute.name.generic.armor_toughness", "Armor Toughness",
            "attribute.name.generic.knockback_resistance", "Knockback Resistance",
            "attribute.name.generic.max_health", "Max Health",
            "attribute.name.generic.movement_speed", "Speed",
            "attribute.name.generic.luck", "Luck",
            "attribute.name.examplemod.crit_chance", "Crit Chance",
            "attribute.name.examplemod.luck", "Luck",
            "item.modifiers.mainhand", "When in Main Hand:",
            "item.modifiers.offhand", "When in Off Hand:",
            "item.modifiers.head", "When on Head:",
            "item.modifiers.chest", "When on Body:",
            "item.modifiers.legs", "When on Legs:",
            "item.modifiers.feet", "When on Feet:",
        };
        for (int i = 0; i < english.length; i += 2) {
            I18n.LANGUAGE.put(english[i], english[i + 1]);
        }
    }

    private record Hook(Object mixin, Method method, boolean cancellable) {
    }

    private final EventBus modBus = new EventBus();
    /** Each loaded config with the file's bytes as last read, to see when it changes. */
    private final Map<ModConfig, byte[]> configs = new LinkedHashMap<>();
    private final List<Hook> heads = new ArrayList<>();
    private final List<Hook> returns = new ArrayList<>();
    private final IngredientFilter filter = new IngredientFilter(INGREDIENTS.stream().<TypedIngredient<?>>map(TypedIngredient::new).toList());

    private static Attribute register(String namespace, String path, double defaultValue) {
        return BuiltInRegistries.f_256951_.register(new ResourceLocation(namespace, path),
                new Attribute("attribute.name." + (namespace.equals("minecraft") ? "" : namespace + ".") + path, defaultValue));
    }

    private static ItemStack sword(String name, double damage, double speed) {
        return new ItemStack(name).with(MAINHAND, Attributes.f_22281_, damage, ADDITION)
                .with(MAINHAND, Attributes.f_22283_, speed, ADDITION);
    }

    /** Starts the game in gameDir with a local player holding nothing, and loads the mod. */
    public static Main start(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Minecraft.m_91087_().f_91074_ = new LocalPlayer();
        return new Main();
    }

    private Main() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        URL modsToml = loader.getResource("META-INF/mods.toml");
        Config mods;
        try (InputStream in = modsToml.openStream()) {
            mods = new TomlParser().parse(in);
        }
        String modId = mods.<List<Config>>get("mods").get(0).get("modId");

        // Forge scans the classes beside mods.toml for the mod class and its listeners.
        List<Class<?>> classes = new ArrayList<>();
        // Path.of on the resource URI needs the classes in a folder and would fail for a jar URL,
        // whereas Forge scans mod jars.
        Path root = Path.of(modsToml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(".class", "").replace(file.getFileSystem().getSeparator(), ".");
                classes.add(Class.forName(name, false, loader));
            }
        }
        ModLoadingContext context = ModLoadingContext.get();
        context.configs.clear();
        context.activeModId = modId;
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                type.getConstructor().newInstance();
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        // Only CLIENT configs are loaded here. Forge also loads COMMON configs at startup, so a
        // COMMON spec the mod registers would stay unread in this stub.
        for (ModConfig config : context.configs) {
            if (config.getType() == ModConfig.Type.CLIENT) {
                load(config, ModConfigEvent.Loading::new);
            }
        }

        Manifest manifest;
        try (InputStream in = new URL(modsToml, "MANIFEST.MF").openStream()) {
            manifest = new Manifest(in);
        }
        String mixinConfigs = manifest.getMainAttributes().getValue("MixinConfigs");
        for (String name : mixinConfigs == null ? new String[0] : mixinConfigs.split(",")) {
            JsonObject json;
            try (InputStream in = loader.getResourceAsStream(name.trim())) {
                json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            for (String side : new String[] { "mixins", "client" }) {
                if (json.has(side)) {
                    for (JsonElement mixin : json.getAsJsonArray(side)) {
                        apply(loader, json.get("package").getAsString() + "." + mixin.getAsString());
                    }
                }
            }
        }
    }

    /** Reads the mixin's annotations from its bytecode, as Mixin does, and keeps its hooks on the filter's search. */
    private void apply(ClassLoader loader, String className) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations, Mixin.class);
        List<Object> targets = new ArrayList<>();
        targets.addAll(value(mixin, "targets", List.of()));
        value(mixin, "value", List.<Type>of()).forEach(type -> targets.add(type.getClassName()));
        if (!targets.contains(FILTER)) {
            return;
        }
        Class<?> type = Class.forName(className, true, loader);
        // Mixin never instantiates a mixin class. It merges the handler into IngredientFilter,
        // where this is the filter. Here the handler runs on a separate object made with the
        // no-argument constructor, so a mixin without one fails, and one that uses this as the
        // filter behaves differently.
        Object instance = type.getDeclaredConstructor().newInstance();
        for (MethodNode method : node.methods) {
            AnnotationNode modify = annotation(method.visibleAnnotations, method.invisibleAnnotations, ModifyVariable.class);
            AnnotationNode inject = annotation(method.visibleAnnotations, method.invisibleAnnotations, Inject.class);
            AnnotationNode hook = modify != null ? modify : inject;
            if (hook == null || !value(hook, "method", List.of()).contains(SEARCH)) {
                continue;
            }
            Object at = value(hook, "at", null);
            String point = value(at instanceof List<?> list ? (AnnotationNode) list.get(0) : (AnnotationNode) at, "value", "");
            Method target = Arrays.stream(type.getDeclaredMethods())
                    .filter(m -> m.getName().equals(method.name) && Type.getMethodDescriptor(m).equals(method.desc))
                    .findFirst().orElseThrow();
            target.setAccessible(true);
            // Only @ModifyVariable at HEAD and @Inject at RETURN on the search are kept. Any other
            // injector or point is silently skipped, where Mixin would apply it or fail.
            if (modify != null && point.equals("HEAD")) {
                heads.add(new Hook(instance, target, false));
            } else if (inject != null && point.equals("RETURN")) {
                returns.add(new Hook(instance, target, value(inject, "cancellable", false)));
            }
        }
    }

    /** Mixin's own annotations are kept in the class file, some visible at run time and some not. */
    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, Class<?> type) {
        return Stream.of(visible, invisible).filter(list -> list != null).flatMap(List::stream)
                .filter(a -> a.desc.equals(Type.getDescriptor(type))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(AnnotationNode annotation, String name, T fallback) {
        List<Object> values = annotation == null || annotation.values == null ? List.of() : annotation.values;
        for (int i = 0; i < values.size(); i += 2) {
            if (values.get(i).equals(name)) {
                return (T) values.get(i + 1);
            }
        }
        return fallback;
    }

    private void load(ModConfig config, Function<ModConfig, ModConfigEvent> event) throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        Files.createDirectories(file.getParent());
        config.getSpec().load(file);
        configs.put(config, Files.readAllBytes(file));
        modBus.post(event.apply(config));
    }

    /** Reloads each config file that changed since it was last read, as Forge's file watcher does. */
    public void reloadChanged() throws Exception {
        for (Map.Entry<ModConfig, byte[]> entry : configs.entrySet()) {
            Path file = FMLPaths.CONFIGDIR.get().resolve(entry.getKey().getFileName());
            if (!Arrays.equals(Files.exists(file) ? Files.readAllBytes(file) : new byte[0], entry.getValue())) {
                load(entry.getKey(), ModConfigEvent.Reloading::new);
            }
        }
    }

    /** JEI's search with the mixins woven in: HEAD hooks on the argument, the search, then RETURN hooks. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public List<Object> search(String filterText) throws Exception {
        for (Hook hook : heads) {
            filterText = (String) hook.method.invoke(hook.mixin, filterText);
        }
        Stream result = filter.getIngredientListUncached(filterText);
        for (Hook hook : returns) {
            CallbackInfoReturnable<Stream> callback = new CallbackInfoReturnable<>(SEARCH, hook.cancellable, result);
            hook.method.invoke(hook.mixin, filterText, callback);
            result = callback.getReturnValue();
        }
        return ((Stream<TypedIngredient<?>>) result).map(TypedIngredient::getIngredient).map(Object.class::cast).toList();
    }

    /** Puts the item of that name in the local player's main hand; false when there is none. */
    public boolean hold(String name) {
        for (Object ingredient : INGREDIENTS) {
            if (ingredient instanceof ItemStack stack && stack.toString().equalsIgnoreCase(name)) {
                Minecraft.m_91087_().f_91074_.setMainHand(stack);
                return true;
            }
        }
        return false;
    }

    /** The lines a player sees under an ingredient's name. */
    public static List<String> tooltip(Object ingredient) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(ingredient instanceof ItemStack stack)) {
            return List.of();
        }
        List<Component> lines = stack.m_41651_(mc.f_91074_, mc.f_91066_.f_92125_ ? TooltipFlag.Default.f_256730_ : TooltipFlag.Default.f_256752_);
        return lines.stream().skip(1).map(Component::getString).toList();
    }

    /**
     * Minecraft's entry point reads the game folder and other options from its arguments and opens
     * the game. This one ignores args, always uses the run folder and reads search lines or /hold
     * commands from standard input, rereading changed configs before each line.
     */
    public static void main(String[] args) throws Exception {
        Main client = start(Path.of("run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            client.reloadChanged();
            System.out.println("> " + line);
            if (line.startsWith("/hold ")) {
                String name = line.substring("/hold ".length()).trim();
                System.out.println(client.hold(name) ? "Holding " + name : "No item named " + name);
                continue;
            }
            for (Object ingredient : client.search(line)) {
                System.out.println(ingredient);
                tooltip(ingredient).forEach(text -> System.out.println("    " + text));
            }
        }
    }
}
