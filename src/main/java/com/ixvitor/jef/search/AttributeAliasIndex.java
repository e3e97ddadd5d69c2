/*
 * Builds and serves the map from normalized alias to attribute id ("namespace:path"). rebuild
 * collects candidates in layers: the canonical id and its variants for each registry entry, then
 * fixed short aliases, then manual config entries. The user alias file may then replace the whole
 * map. Auto and short aliases go through put, where the first id for an alias wins and conflicts
 * are counted. Manual entries overwrite earlier ones. The finished map is published as an
 * immutable copy through a volatile field. resolveToId normalizes a query and looks it up,
 * building the map on first use if it is still empty.
 */
package com.ixvitor.jef.search;

import com.ixvitor.jef.Config;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Indexes attribute search aliases to canonical attribute ids ("namespace:path").
 *
 * <p>
 * Goals:
 * <ul>
 * <li>Allow everyday names like "armor" to work without typing
 * minecraft:generic.*</li>
 * <li>Allow aliases from other mods' attributes without hardcoding them
 * here.</li>
 * <li>Never crash if translations are unavailable (e.g. server-side).</li>
 * </ul>
 */
public final class AttributeAliasIndex {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * rebuild swaps the whole reference at once. resolveToId copies it to a local first, so each
     * lookup sees a single complete map.
     */
    private static volatile Map<String, String> ALIAS_TO_ID = Map.of();

    private AttributeAliasIndex() {
    }

    public static void rebuild() {
        Map<String, String> aliases = new HashMap<>();
        Set<String> collisions = new HashSet<>();

        boolean autoEnabled = Config.AUTO_ALIASES_ENABLED.get();
        boolean fromIds = Config.AUTO_FROM_IDS.get();
        boolean fromTranslations = Config.AUTO_FROM_TRANSLATIONS.get();
        boolean shortAliases = Config.ENABLE_SHORT_ALIASES.get();
        boolean abbreviations = Config.ENABLE_ABBREVIATION_ALIASES.get();

        // With auto discovery off, only short, manual and file aliases can exist.
        if (autoEnabled) {
            for (ResourceLocation id : BuiltInRegistries.f_256951_.m_6566_()) {
                Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(id);

                // Always provide a canonical alias.
                String idString = id.toString();
                // The canonical id survives normalizeKey, because ':' and '.' are kept. For
                // example, "minecraft:generic.armor" maps to itself.
                put(aliases, collisions, normalizeKey(idString), idString);

                if (fromIds) {
                    addAliasesFromId(aliases, collisions, id);
                }

                if (fromTranslations) {
                    addAliasesFromTranslation(aliases, collisions, attribute, idString, abbreviations);
                }
            }
        }

        // These go through put after the registry pass, so an alias already taken by another
        // attribute keeps its first target and is only recorded as a collision. When "armor"
        // already maps to minecraft:generic.armor from the prefix-stripped id, nothing changes.
        if (shortAliases) {
            // Convenience aliases for common vanilla numbers.
            put(aliases, collisions, "ad", "minecraft:generic.attack_damage");
            put(aliases, collisions, "as", "minecraft:generic.attack_speed");
            put(aliases, collisions, "akb", "minecraft:generic.attack_knockback");
            put(aliases, collisions, "armor", "minecraft:generic.armor");
            put(aliases, collisions, "toughness", "minecraft:generic.armor_toughness");
            put(aliases, collisions, "kbres", "minecraft:generic.knockback_resistance");
            put(aliases, collisions, "health", "minecraft:generic.max_health");
            put(aliases, collisions, "movespeed", "minecraft:generic.movement_speed");
            put(aliases, collisions, "luck", "minecraft:generic.luck");
            put(aliases, collisions, "stepheight", "forge:step_height_addition");
            put(aliases, collisions, "swimspeed", "forge:swim_speed");
            put(aliases, collisions, "reachdistance", "forge:reach_distance");
            put(aliases, collisions, "attackrange", "forge:attack_range");
        }

        // Manual overrides win over auto-generated aliases.
        List<? extends String> manual = Config.MANUAL_ALIASES.get();
        for (String entry : manual) {
            String line = entry.trim();
            if (line.isEmpty()) {
                continue;
            }

            int eq = line.indexOf('=');
            // Skips entries with no '=', a leading '=' or a trailing '=', so "ad=" adds nothing.
            if (eq <= 0 || eq == line.length() - 1) {
                continue;
            }

            String alias = normalizeKey(line.substring(0, eq));
            String target = line.substring(eq + 1).trim();

            // A null result means the target could not be parsed, and that entry is dropped. A
            // parsed target is stored in its toString form.
            ResourceLocation location = ResourceLocation.m_135820_(target);
            if (location == null) {
                continue;
            }

            // A plain put, not the collision helper, so a manual entry replaces any auto or short
            // alias with the same key.
            aliases.put(alias, location.toString());
        }

        // Both files are written from the map as built before the user file is read. The snapshot
        // therefore shows auto, short and manual aliases, but never edits made in the user file.
        if (Config.ALIAS_FILE_ENABLED.get()) {
            // Always create the editable user file if missing, and always write a generated
            // snapshot of the full resolved set for browsing.
            AttributeAliasFiles.writeGeneratedFile(aliases, collisions);
            AttributeAliasFiles.ensureUserFileExists(aliases);

            // If the user file has entries, it becomes the authoritative map.
            if (AttributeAliasFiles.userFileExists()) {
                Map<String, String> fromUserFile = AttributeAliasFiles.readUserAliasMap();
                // A user file with no usable lines leaves the built map in place. A non-empty one
                // replaces it completely, so any alias missing from the file stops resolving.
                if (!fromUserFile.isEmpty()) {
                    aliases = new HashMap<>(fromUserFile);
                }
            }
        }

        ALIAS_TO_ID = Map.copyOf(aliases);

        if (Config.LOG_ALIASES.get()) {
            LOGGER.info("[{}] Built {} attribute aliases ({} collisions skipped)",
                    "jef", ALIAS_TO_ID.size(), collisions.size());

            for (Map.Entry<String, String> e : ALIAS_TO_ID.entrySet()) {
                LOGGER.info("[{}] alias '{}' -> {}", "jef", e.getKey(), e.getValue());
            }
        }
    }

    @Nullable
    public static String resolveToId(String key) {
        Map<String, String> map = ALIAS_TO_ID;
        // An empty map triggers a rebuild here. If the rebuild also produces nothing, later calls
        // rebuild again.
        if (map.isEmpty()) {
            rebuild();
            map = ALIAS_TO_ID;
        }
        // Returns null when the normalized key has no alias.
        return map.get(normalizeKey(key));
    }

    private static void addAliasesFromId(Map<String, String> aliases, Set<String> collisions, ResourceLocation id) {
        String namespace = id.m_135827_();
        String path = id.m_135815_();
        String full = namespace + ":" + path;

        // normalizeKey keeps '.' and '_', so for the path "generic.attack_damage" these four calls
        // give "generic.attack_damage", "genericattack_damage", "generic_attack_damage" and
        // "genericattackdamage", all pointing at the full id.
        put(aliases, collisions, normalizeKey(path), full);
        put(aliases, collisions, normalizeKey(path.replace('.', ' ')), full);
        put(aliases, collisions, normalizeKey(path.replace('.', '_')), full);
        put(aliases, collisions, normalizeKey(path.replace('.', ' ').replace('_', ' ')), full);

        // Also register variants without the "generic." / "player." path prefix.
        if (path.startsWith("generic.")) {
            // Stripping the prefix adds, for example, "attack_damage" and "attackdamage" for
            // generic.attack_damage.
            String without = path.substring("generic.".length());
            put(aliases, collisions, normalizeKey(without), full);
            put(aliases, collisions, normalizeKey(without.replace('_', ' ').replace('.', ' ')), full);
        }

        if (path.startsWith("player.")) {
            String without = path.substring("player.".length());
            put(aliases, collisions, normalizeKey(without), full);
            put(aliases, collisions, normalizeKey(without.replace('_', ' ').replace('.', ' ')), full);
        }
    }

    /**
     * The attribute's string is passed through tryTranslate. A null or blank result, or one equal
     * to the key, means no translation, and nothing is added. Exceptions are swallowed, so one
     * attribute cannot stop the rebuild.
     */
    private static void addAliasesFromTranslation(Map<String, String> aliases, Set<String> collisions,
            Attribute attribute, String idString, boolean abbreviations) {
        try {
            String key = attribute.m_22087_();
            String translated = tryTranslate(key);
            if (translated == null || translated.isBlank() || translated.equals(key)) {
                return;
            }

            String normalized = normalizeKey(translated);
            if (!normalized.isEmpty()) {
                put(aliases, collisions, normalized, idString);
            }

            // Initials of the translated words form an extra alias; for example, "Attack Damage"
            // gives "AD", which normalizes to "ad".
            if (abbreviations) {
                String abbr = abbreviate(translated);
                if (!abbr.isEmpty()) {
                    put(aliases, collisions, normalizeKey(abbr), idString);
                }
            }
        } catch (Throwable ignored) {
            // Translation is only available on client; be defensive.
        }
    }

    @Nullable
    private static String tryTranslate(String translationKey) {
        // Off the client this returns before ClientI18n is referenced, so that holder class and
        // the client I18n class it calls are never loaded there.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return null;
        }

        return ClientI18n.get(translationKey);
    }

    /**
     * Client-only holder to prevent classloading on dedicated servers.
     */
    private static final class ClientI18n {
        @Nullable
        static String get(String key) {
            return I18n.m_118938_(key);
        }
    }

    /**
     * Empty aliases are ignored. The first id for an alias wins. A later call with a different id
     * only records the alias as a collision and leaves the first mapping in place, while repeating
     * the same id changes nothing.
     */
    private static void put(Map<String, String> aliases, Set<String> collisions, String alias, String id) {
        if (alias.isEmpty()) {
            return;
        }

        String existing = aliases.putIfAbsent(alias, id);
        if (existing != null && !existing.equals(id)) {
            collisions.add(alias);
        }
    }

    public static String normalizeKey(String input) {
        // Example: "Attack-Damage+" is lowercased, '-' and '+' become spaces, and the spaces are
        // then removed, giving "attackdamage". Characters outside a-z, 0-9, ':', '.', '_' become
        // spaces too, so a name with only non-ASCII letters normalizes to an empty string, which
        // put ignores.
        String out = input.toLowerCase(Locale.ROOT).trim();
        // Remove common filter syntax symbols so words can be searched naturally.
        out = out.replaceAll("[\\+\\-]", " ");
        // Replace all characters that are not alphanumeric, spaces, or allowed
        // ResourceLocation characters
        // (colons and dots are needed for resource locations like
        // "minecraft:generic.armor")
        out = out.replaceAll("[^a-z0-9:._ ]", " ");
        out = out.replaceAll("\\s+", " ").trim();
        // Remove all spaces for case/space-insensitive matching
        out = out.replace(" ", "");
        return out;
    }

    private static String abbreviate(String input) {
        // Non-alphanumeric ASCII characters split words before the first character of each word is
        // taken, so "Max Health" gives "MH". An empty input splits to one empty part, which is
        // skipped, and yields "".
        String cleaned = input.replaceAll("[^A-Za-z0-9 ]", " ").trim();
        String[] parts = cleaned.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) {
                continue;
            }
            sb.append(p.charAt(0));
        }
        return sb.toString();
    }
}
