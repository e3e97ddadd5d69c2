/*
 * Checks the value and parsing rules under the stat and tooltip filters on hand-built stacks, each
 * made with with(slot, attribute, amount, operation). Main is started once for the class in a
 * shared temporary folder. Expressions are tested by parse then matches, parseAndStrip by the text
 * it leaves and the filters it collects, and computeDps directly.
 */
package com.ixvitor.jef.search;

import static net.minecraft.world.entity.EquipmentSlot.*;
import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.*;
import static net.minecraft.world.entity.ai.attributes.Attributes.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the stat and tooltip filters rest on, with the item's own modifiers (no player context). */
class JeiStatFilterTest {
    /**
     * Static so the single BeforeAll start can use it.
     */
    @TempDir
    static Path game;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // Player context off keeps the local player from adding to any value.
        Files.writeString(game.resolve("config/jef-client.toml"), "[filters]\nusePlayerContextCombat = false\n");
        Main.start(game);
    }

    static boolean matches(String expression, ItemStack stack) {
        return JeiStatFilter.Expression.parse(expression).orElseThrow().matches(stack);
    }

    @Test
    void comparisons() {
        ItemStack plate = new ItemStack("plate").with(CHEST, f_22284_, 6, ADDITION);
        assertTrue(matches("armor>=6", plate));
        assertTrue(matches("armor<=6", plate));
        assertFalse(matches("armor>6", plate));
        // A colon compares as equality, and name case, a plus sign and a percent sign are all
        // tolerated.
        assertTrue(matches("armor:6", plate));
        assertTrue(matches("Armor:+6%", plate));
        assertTrue(matches("minecraft:generic.armor=6", plate));
        assertTrue(matches("attribute:armor>5", plate));
        assertTrue(matches("armor", plate));
        assertFalse(matches("armor", new ItemStack("stick")));
        assertTrue(JeiStatFilter.Expression.parse("armor>fast").isEmpty());
        // A value that is not a number and the 'attr:' prefix each give no expression.
        assertTrue(JeiStatFilter.Expression.parse("attr:armor").isEmpty());

        ItemStack sum = new ItemStack("sum").with(HEAD, f_22284_, 0.1, ADDITION).with(HEAD, f_22284_, 0.2, ADDITION);
        // In doubles 0.1+0.2 is 0.30000000000000004, yet =0.3 holds, so equality allows a small
        // tolerance, one below the 0.01 that makes 0.31 fail.
        assertTrue(matches("armor=0.3", sum));
        assertFalse(matches("armor=0.31", sum));

        ItemStack rapier = new ItemStack("rapier").with(MAINHAND, f_22283_, 0.5, MULTIPLY_BASE);
        // A MULTIPLY_BASE amount of 0.5 is read from the tooltip as 50, its percentage.
        assertTrue(JeiStatFilter.TooltipExpression.parse("Attack Speed=50").orElseThrow().matches(rapier));
    }

    @Test
    void parseAndStripRewrites() {
        JeiStatFilter.Parsed parsed = JeiStatFilter.parseAndStrip("sword !nosuch>3 -!armor>1 | \"iron bar\" #damage>5 -#speed>fast");
        // The unknown stat is dropped and '-!armor>1' becomes the one exclude. '#damage>5' becomes
        // the one tooltip include. '-#speed>fast' has no number and stays as plain text. Spaces
        // around '|' go.
        assertEquals("sword|\"iron bar\" -#speed", parsed.vanilla);
        assertEquals(0, parsed.include.size());
        assertEquals(1, parsed.exclude.size());
        assertEquals(1, parsed.includeTooltip.size());
        assertEquals(0, parsed.excludeTooltip.size());
        assertEquals(1, JeiStatFilter.parseAndStrip("!\"attack damage\">5").include.size());
        assertEquals("-#dmg #plain", JeiStatFilter.parseAndStrip("-$dmg>3 #plain").vanilla);
        // An empty alternative is kept as '||'.
        assertEquals("a||b", JeiStatFilter.parseAndStrip("a | |b").vanilla);
    }

    @Test
    void slotModesAndValueFormula() {
        // Armour stats take the best armour slot, and only armour slots.
        assertTrue(matches("armor=5", new ItemStack("a").with(HEAD, f_22284_, 3, ADDITION).with(CHEST, f_22284_, 5, ADDITION)));
        // Main hand is not an armour slot, so its 9 armour is not counted.
        assertFalse(matches("armor", new ItemStack("a").with(MAINHAND, f_22284_, 9, ADDITION)));
        // Attack damage and speed count in the main hand only.
        assertFalse(matches("ad", new ItemStack("a").with(OFFHAND, f_22281_, 5, ADDITION)));
        // Other stats take the best of all slots, where a slot without modifiers counts 0.
        Attribute luck = BuiltInRegistries.f_256951_.m_7745_(new ResourceLocation("minecraft", "generic.luck"));
        assertTrue(matches("luck=2", new ItemStack("a").with(FEET, luck, 2, ADDITION)));
        // The other slots count 0, so the best of 0 and -1 is 0.
        assertTrue(matches("luck=0", new ItemStack("a").with(OFFHAND, luck, -1, ADDITION)));

        // (4 - 1.6 + 4 * 0.5) * 1.1 * 1.2
        assertTrue(matches("as=5.808", new ItemStack("a").with(MAINHAND, f_22283_, -1.6, ADDITION)
                .with(MAINHAND, f_22283_, 0.5, MULTIPLY_BASE).with(MAINHAND, f_22283_, 0.1, MULTIPLY_TOTAL)
                .with(MAINHAND, f_22283_, 0.2, MULTIPLY_TOTAL)));
        // No known base: MULTIPLY_BASE is ignored.
        assertTrue(matches("akb=1", new ItemStack("a").with(MAINHAND, f_22282_, 1, ADDITION).with(MAINHAND, f_22282_, 1, MULTIPLY_BASE)));
        // A stat without modifiers is 0 even with a known base; DPS is never negative.
        assertFalse(matches("as", new ItemStack("stick")));
        // assertEquals on doubles compares bit patterns, so this also requires +0.0 rather than
        // -0.0.
        assertEquals(0.0, JeiStatFilter.computeDps(new ItemStack("a").with(MAINHAND, f_22281_, -2, ADDITION)));
        // The expected 9.6 is (1+5)*(4-2.4).
        assertTrue(matches("damage_per_second=9.6", new ItemStack("a").with(MAINHAND, f_22281_, 5, ADDITION)
                .with(MAINHAND, f_22283_, -2.4, ADDITION)));
    }
}
