/*
 * Drives the whole mod end to end. Each test starts Main in a fresh temporary game folder, which
 * constructs the mod, loads its client config and hooks its mixins into the ingredient search,
 * then types queries and compares the names that come back. Queries mix plain words, '!stat'
 * filters, '#tooltip' filters and '|' alternatives. Some tests edit jef-client.toml and call
 * reloadChanged, or rewrite the alias files and start a second client in the same folder.
 */
package com.ixvitor.jef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of ../shared/JOBS.md, each starting the mod as the stand-in client does. */
class JobsTest {
    @TempDir
    Path game;

    /**
     * Ingredients become text through String.valueOf, the same toString the search matches names
     * against; expected lists are written in the order of Main.INGREDIENTS.
     */
    static List<String> names(Main client, String text) throws Exception {
        return client.search(text).stream().map(String::valueOf).toList();
    }

    /** Sets a key of jef-client.toml, whichever table holds it. */
    static void set(Path game, String key, String value) throws Exception {
        Path file = game.resolve("config/jef-client.toml");
        // Only the first line with that key changes, and its indentation is kept. For a key such
        // as enabled that occurs in several tables, the earliest one in the file is set. An absent
        // key leaves the file as it was. The key goes into the regex unescaped.
        Files.writeString(file, Files.readString(file).replaceFirst("(?m)^(\\s*)" + key + " = .*$", "$1" + key + " = " + value));
    }

    @Test
    void statFilters() throws Exception {
        Main client = Main.start(game);
        assertEquals(List.of("Iron Chestplate"), names(client, "!armor>=5"));
        // The stat includes a base attack damage of 1: Iron Sword's 1+5=6 fails >6, while Diamond
        // Sword's 1+6=7 passes.
        assertEquals(List.of("Diamond Sword", "Knockback Mace"), names(client, "!ad>6"));
        // With base 4, swords at -2.4 give 1.6 and the mace at -3.2 gives 0.8, while the rapier's
        // 4-1.6+4*0.5=4.4 stays out.
        assertEquals(List.of("Wooden Sword", "Iron Sword", "Diamond Sword", "Knockback Mace"),
                names(client, "!minecraft:generic.attack_speed<2"));
        // Iron Sword's (1+5)*(4-2.4)=9.6 just passes; Wooden Sword and the mace both come to 6.4.
        assertEquals(List.of("Iron Sword", "Diamond Sword"), names(client, "!dps>9"));
        assertEquals(List.of("Diamond Helmet", "Netherite Boots"), names(client, "!toughness"));
        assertEquals(List.of("Iron Chestplate", "Diamond Helmet"), names(client, "!armor -!kbres>0"));
        // An unknown stat is dropped from the query, leaving only the plain word.
        assertEquals(List.of("Stick"), names(client, "stick !nosuchstat>3"));
    }

    @Test
    void tooltipFilters() throws Exception {
        Main client = Main.start(game);
        // Tooltip filters read the number printed on the line, with no base added: Iron Sword's 5
        // fails >5 here yet passes >=5 below.
        assertEquals(List.of("Diamond Sword", "Knockback Mace"), names(client, "#damage>5"));
        assertEquals(List.of("Iron Sword", "Diamond Sword", "Knockback Mace"), names(client, "#\"attack damage\">=5"));
        assertEquals(List.of("Diamond Helmet", "Netherite Boots"), names(client, "!armor -#armor>3"));
        List<String> speed = names(client, "#speed");
        assertEquals(6, speed.size());
        // A value that is not a number, or a '$' prefix, leaves a plain '#speed' tooltip word, so
        // both give the same six items.
        assertEquals(speed, names(client, "#speed>fast"));
        assertEquals(speed, names(client, "$speed>3"));
    }

    @Test
    void plainTextReachesJei() throws Exception {
        Main client = Main.start(game);
        assertEquals(List.of("Wooden Sword", "Iron Sword", "Diamond Sword"), names(client, "sword"));
        assertEquals(List.of("Iron Chestplate"), names(client, "iron -sword"));
        assertEquals(List.of("Stick", "Water"), names(client, "stick | water"));
        assertEquals(List.of("Water"), names(client, "water -!armor>0"));
        // Stat filters are stripped from the whole query and apply to every alternative, so Water,
        // with no toughness, drops out even from its own alternative.
        assertEquals(List.of("Diamond Helmet"), names(client, "water | helmet !toughness"));
    }

    @Test
    void aliasIndex() throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/jef-client.toml"), """
                [aliases]
                enableAbbreviations = true
                debugLog = true
                manual = ["ad=minecraft:generic.armor", "=x"]
                [aliases.aliasFile]
                enabled = false
                """);
        // System.err is swapped only around start, where the debug log is written, and restored in
        // finally so later tests print normally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        Main client;
        try {
            client = Main.start(game);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("[jef] alias 'ad' -> minecraft:generic.armor"));
        // The manual entry takes 'ad' over for armour, unlike statFilters where it meant attack
        // damage; only the chestplate's 6 exceeds 5.
        assertEquals(List.of("Iron Chestplate"), names(client, "!ad>5"));
        assertEquals(List.of("Diamond Sword", "Knockback Mace"), names(client, "!attackdamage>6"));
        assertEquals(List.of("Diamond Sword", "Knockback Mace"), names(client, "!generic.attack_damage>6"));
        assertEquals(List.of("Diamond Sword", "Knockback Mace"), names(client, "!attack_damage>6"));
        assertEquals(List.of("Crit Charm"), names(client, "!critchance>10"));
        assertEquals(List.of("Netherite Boots"), names(client, "!kr>0"));
        assertEquals(List.of("Netherite Boots"), names(client, "!movespeed"));
        assertEquals(List.of("Crit Charm"), names(client, "!health"));
        assertTrue(Files.readString(game.resolve("config/jef-client.toml")).contains("manual = [\"ad=minecraft:generic.armor\"]"));
    }

    @Test
    void aliasFiles() throws Exception {
        Main.start(game);
        Path generated = game.resolve("config/jef-aliases.generated.properties");
        Path user = game.resolve("config/jef-aliases.properties");
        assertTrue(Files.readString(generated).contains("\nminecraft:generic.armor=armor,generic.armor,"));
        // A missing user file is seeded with the generated entries; only comment lines may differ.
        assertEquals(Files.readString(generated).lines().filter(l -> !l.startsWith("#")).toList(),
                Files.readString(user).lines().filter(l -> !l.startsWith("#")).toList());

        String mine = "minecraft:generic.armor=plate\nfast=minecraft:generic.attack_speed\n";
        Files.writeString(user, mine);
        Files.delete(generated);
        Main client = Main.start(game);
        assertEquals(mine, Files.readString(user));
        assertTrue(Files.exists(generated));
        assertEquals(List.of("Iron Chestplate"), names(client, "!plate>5"));
        assertEquals(List.of("Wooden Sword", "Iron Sword", "Diamond Sword", "Knockback Mace"), names(client, "!fast<2"));
        // Here 'armor' is no alias any more, so its filter is dropped and the empty query shows
        // all 11 ingredients.
        assertEquals(11, names(client, "!armor>5").size());
    }

    @Test
    void dpsTooltipLine() throws Exception {
        Main client = Main.start(game);
        assertFalse(Main.tooltip(client.search("iron sword").get(0)).contains("DPS: 9.60"));
        set(game, "showDps", "true");
        set(game, "usePlayerContextCombat", "false");
        client.reloadChanged();
        // The 9.60 is (1+5)*(4-2.4) from the sword's own modifiers, with player context switched
        // off.
        assertTrue(Main.tooltip(client.search("iron sword").get(0)).contains("DPS: 9.60"));
        assertEquals(List.of("When on Body:", "+6 Armor"), Main.tooltip(client.search("chestplate").get(0)));
    }

    @Test
    void playerContextCombat() throws Exception {
        Main client = Main.start(game);
        assertEquals(List.of(), names(client, "sword !as>2"));
        assertTrue(client.hold("Rapier"));
        assertEquals(List.of("Wooden Sword", "Iron Sword", "Diamond Sword"), names(client, "sword !as>2"));
        // Without a local player nothing passes. Each start puts a new player on the shared
        // Minecraft instance, so this does not leak into other tests.
        Minecraft.m_91087_().f_91074_ = null;
        assertEquals(List.of(), names(client, "sword !as>2"));
    }

    @Test
    void clientConfigLoadsAndReloads() throws Exception {
        Main client = Main.start(game);
        String toml = Files.readString(game.resolve("config/jef-client.toml"));
        assertTrue(toml.contains("# Add a computed DPS line to item tooltips (client-side).\n\tshowDps = false"));
        assertEquals(List.of("Netherite Boots"), names(client, "!kbres>0"));
        set(game, "enableShortAliases", "false");
        set(game, "enabled", "false");
        client.reloadChanged();
        // With short aliases and the first 'enabled' key off, 'kbres' is unknown, its filter drops
        // out and all 11 ingredients show.
        assertEquals(11, names(client, "!kbres>0").size());
    }
}
