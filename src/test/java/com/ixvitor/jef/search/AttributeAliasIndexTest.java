/*
 * Starts Main with a given client config in a temporary folder, then asks the static
 * AttributeAliasIndex.resolveToId which attribute id an alias reaches. The cases cover registry
 * collisions, manual config entries and the user alias file, including a rebuild after that file
 * changes.
 */
package com.ixvitor.jef.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which id an alias resolves to when several sources offer one. */
class AttributeAliasIndexTest {
    @TempDir
    Path game;

    /**
     * The config must be written before start, since loading happens while Main is built.
     */
    void start(String toml) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/jef-client.toml"), toml);
        Main.start(game);
    }

    @Test
    void firstIdWinsAndCollisionsAreSkipped() throws Exception {
        start("");
        // examplemod:luck is registered after minecraft:generic.luck and offers the same aliases.
        assertEquals("minecraft:generic.luck", AttributeAliasIndex.resolveToId("Luck"));
        assertEquals("examplemod:luck", AttributeAliasIndex.resolveToId("examplemod:luck"));
        // The skipped collision is counted in a comment line of the generated file.
        assertTrue(Files.readString(game.resolve("config/jef-aliases.generated.properties")).contains("# Collisions skipped: 1\n"));
    }

    @Test
    void manualEntriesWinAndUnusableOnesAreSkipped() throws Exception {
        start("[aliases]\nmanual = [\"kbres=minecraft:generic.armor\", \"ad=\", \"bad=Not:Valid!\"]\n[aliases.aliasFile]\nenabled = false\n");
        assertEquals("minecraft:generic.armor", AttributeAliasIndex.resolveToId("kbres"));
        // 'ad=' has no target and is skipped, so ad keeps its default, attack damage.
        assertEquals("minecraft:generic.attack_damage", AttributeAliasIndex.resolveToId("ad"));
        // 'Not:Valid!' is not a usable id, so bad stays unknown.
        assertNull(AttributeAliasIndex.resolveToId("bad"));
    }

    @Test
    void userFileWithoutEntriesFallsBack() throws Exception {
        Path user = game.resolve("config/jef-aliases.properties");
        Files.createDirectories(user.getParent());
        Files.writeString(user, "# nothing yet\n\n=x\n");
        start("");
        // A user file whose only content is a comment, a blank line and '=x' leaves the generated
        // aliases in use and is not rewritten.
        assertEquals("minecraft:generic.armor", AttributeAliasIndex.resolveToId("armor"));
        assertEquals("# nothing yet\n\n=x\n", Files.readString(user));

        Files.writeString(user, "minecraft:generic.armor=plate,,shield\nminecraft:generic.armor_toughness=shield\n");
        AttributeAliasIndex.rebuild();
        assertEquals("minecraft:generic.armor", AttributeAliasIndex.resolveToId("plate"));
        // shield is offered by both lines and ends on the later one's id; the empty alias between
        // commas is passed over.
        assertEquals("minecraft:generic.armor_toughness", AttributeAliasIndex.resolveToId("shield"));
        // Once the user file has entries the generated aliases are no longer used, so armor is
        // unknown.
        assertNull(AttributeAliasIndex.resolveToId("armor"));
    }
}
