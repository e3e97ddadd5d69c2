/*
 * Reads and writes the two alias property files in the Forge config directory on behalf of
 * AttributeAliasIndex. writeGeneratedFile overwrites a browsable snapshot of the resolved alias
 * map on every call. ensureUserFileExists writes the same map once, as an editable user file, only
 * when that file is absent. readUserAliasMap parses the user file back into alias-to-id form and
 * accepts two line formats. Both writers invert the map per attribute id and sort ids and aliases,
 * so repeated runs give identical text. I/O failures are logged rather than thrown, and a failed
 * read yields an empty map.
 */
package com.ixvitor.jef.search;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

final class AttributeAliasFiles {
    private static final Logger LOGGER = LogUtils.getLogger();

    private AttributeAliasFiles() {
    }

    static Path generatedFilePath() {
        return FMLPaths.CONFIGDIR.get().resolve("jef-aliases.generated.properties");
    }

    static Path userFilePath() {
        return FMLPaths.CONFIGDIR.get().resolve("jef-aliases.properties");
    }

    /**
     * The collisions set contributes only its size to the header; the colliding aliases themselves
     * are not listed.
     */
    static void writeGeneratedFile(Map<String, String> aliasToId, Set<String> collisions) {
        Path path = generatedFilePath();
        Map<String, Set<String>> grouped = groupByAttribute(aliasToId);

        List<String> ids = new ArrayList<>(grouped.keySet());
        Collections.sort(ids);

        // The capacity allows one line per id plus room for the fixed header lines.
        List<String> lines = new ArrayList<>(ids.size() + 32);
        lines.add("# jef attribute alias map (generated)");
        lines.add("#");
        lines.add("# This file is overwritten automatically.");
        lines.add("# To customize aliases, edit '" + userFilePath().getFileName() + "'.");
        lines.add("#");
        lines.add("# Format: namespace:path=alias1,alias2,alias3");
        lines.add("# Notes:");
        lines.add("# - Aliases are normalized (case/spacing/punctuation removed).");
        lines.add("# - Collisions are skipped during auto-generation; see count below.");
        lines.add("# - The user file is authoritative when present, so you can remove aliases by deleting them.");
        lines.add("#");
        lines.add("# Collisions skipped: " + collisions.size());
        lines.add("");

        // Each id becomes one line with its aliases sorted by the TreeSet. For example, "armor"
        // and "genericarmor" both pointing at minecraft:generic.armor give
        // "minecraft:generic.armor=armor,genericarmor".
        for (String id : ids) {
            Set<String> aliases = grouped.get(id);
            if (aliases == null || aliases.isEmpty()) {
                continue;
            }
            // Keep output stable.
            lines.add(id + "=" + String.join(",", new TreeSet<>(aliases)));
        }

        try {
            // createDirectories also succeeds when the config directory already exists.
            Files.createDirectories(path.getParent());
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[{}] Failed writing generated alias file: {}", "jef", path, e);
        }
    }

    /**
     * The user file is seeded with the map passed on the first call only. Once it exists, this
     * returns early, so aliases generated later never reach it and appear only in the generated
     * file.
     */
    static void ensureUserFileExists(Map<String, String> aliasToId) {
        Path userPath = userFilePath();
        if (Files.exists(userPath)) {
            return;
        }

        try {
            Files.createDirectories(userPath.getParent());
            writeUserFileDefault(userPath, aliasToId);
            LOGGER.info("[{}] Wrote default alias file: {}", "jef", userPath);
        } catch (IOException e) {
            LOGGER.warn("[{}] Failed creating user alias file: {}", "jef", userPath, e);
        }
    }

    static boolean userFileExists() {
        return Files.exists(userFilePath());
    }

    /**
     * Returns an immutable alias-to-id map. A missing or unreadable file gives an empty map, which
     * rebuild treats as having no user overrides.
     */
    static Map<String, String> readUserAliasMap() {
        Path path = userFilePath();
        if (!Files.exists(path)) {
            return Map.of();
        }

        List<String> lines;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[{}] Failed reading user alias file: {}", "jef", path, e);
            return Map.of();
        }

        Map<String, String> aliasToId = new HashMap<>();
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }

            // A negative index (no '=') and index 0 (line starts with '=') both skip the line.
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }

            String left = line.substring(0, eq).trim();
            String right = line.substring(eq + 1).trim();
            if (left.isEmpty() || right.isEmpty()) {
                continue;
            }

            // Backwards compatibility:
            // - New format: "namespace:path=alias1,alias2" (left is ID, right is aliases)
            // - Legacy format: "alias=namespace:path" (left is alias, right contains ':' and
            // no commas)
            boolean looksLegacy = !left.contains(":") && right.contains(":") && !right.contains(",");
            // For example, "ad=minecraft:generic.attack_damage" is legacy because the left side
            // has no ':'. "minecraft:generic.armor=armor" is the new format because its left side
            // contains ':'.
            if (looksLegacy) {
                String alias = AttributeAliasIndex.normalizeKey(left);
                if (!alias.isEmpty()) {
                    // The legacy target is stored as written, without normalization or id parsing.
                    aliasToId.put(alias, right);
                }
                continue;
            }

            // New format
            // Blank pieces from stray commas are skipped. When an alias appears on several lines,
            // the last line wins.
            for (String rawAlias : right.split(",")) {
                // Aliases are normalized the same way as queries, so " Attack Damage " is stored
                // as "attackdamage" and can be found by resolveToId.
                String alias = AttributeAliasIndex.normalizeKey(rawAlias);
                if (alias.isEmpty()) {
                    continue;
                }
                // The id on the left is kept exactly as trimmed; it is not checked against any
                // registry.
                aliasToId.put(alias, left);
            }
        }

        return Map.copyOf(aliasToId);
    }

    private static void writeUserFileDefault(Path userPath, Map<String, String> aliasToId) throws IOException {
        Map<String, Set<String>> grouped = groupByAttribute(aliasToId);

        List<String> ids = new ArrayList<>(grouped.keySet());
        Collections.sort(ids);

        List<String> lines = new ArrayList<>(ids.size() + 32);
        lines.add("# jef attribute alias map (user overrides)");
        lines.add("#");
        lines.add("# This file is NOT overwritten automatically.");
        lines.add("# If you want to see new/updated auto-generated aliases, check:");
        lines.add("#   " + generatedFilePath().getFileName());
        lines.add("#");
        lines.add("# Format: namespace:path=alias1,alias2,alias3");
        lines.add("# Delete an alias from the list to remove it.");
        lines.add("");

        for (String id : ids) {
            Set<String> aliases = grouped.get(id);
            if (aliases == null || aliases.isEmpty()) {
                continue;
            }
            lines.add(id + "=" + String.join(",", new TreeSet<>(aliases)));
        }

        Files.write(userPath, lines, StandardCharsets.UTF_8);
    }

    /**
     * Inverts alias→id into id→aliases, with ids sorted by the TreeMap. For example, {ad→X,
     * attackdamage→X} becomes {X→{ad, attackdamage}}.
     */
    private static Map<String, Set<String>> groupByAttribute(Map<String, String> aliasToId) {
        Map<String, Set<String>> grouped = new TreeMap<>();
        for (Map.Entry<String, String> e : aliasToId.entrySet()) {
            String alias = e.getKey();
            String id = e.getValue();
            grouped.computeIfAbsent(id, __ -> new HashSet<>()).add(alias);
        }
        return grouped;
    }
}
