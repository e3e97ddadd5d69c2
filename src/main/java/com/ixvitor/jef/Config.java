/*
 * Declares the mod's client config: switches for how attribute aliases are generated, a manual
 * alias list, the alias file switch, a DPS tooltip toggle and a combat filter option. Every value
 * is defined on one shared builder, and CLIENT_SPEC is built from it once the last value is
 * defined. The nested Events listener rebuilds AttributeAliasIndex when a client-type config event
 * fires. That is how changes to these alias settings reach alias lookups.
 */
package com.ixvitor.jef;

import com.ixvitor.jef.search.AttributeAliasIndex;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class Config {
    /**
     * Each define registers its key in declaration order; dotted paths such as
     * "aliases.autoEnabled" place values under TOML sections.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.BooleanValue AUTO_ALIASES_ENABLED = BUILDER
            .comment("Auto-discover attributes and generate aliases from ids and translations")
            .define("aliases.autoEnabled", true);

    public static final ForgeConfigSpec.BooleanValue AUTO_FROM_IDS = BUILDER
            .comment("Generate aliases from attribute registry ids (namespace:path)")
            .define("aliases.autoFromIds", true);

    public static final ForgeConfigSpec.BooleanValue AUTO_FROM_TRANSLATIONS = BUILDER
            .comment("Generate aliases from translated attribute names (client language)")
            .define("aliases.autoFromTranslations", true);

    public static final ForgeConfigSpec.BooleanValue ENABLE_SHORT_ALIASES = BUILDER
            .comment("Enable short convenience aliases like ad/as/kbres")
            .define("aliases.enableShortAliases", true);

    public static final ForgeConfigSpec.BooleanValue ENABLE_ABBREVIATION_ALIASES = BUILDER
            .comment("Generate abbreviation aliases from words (can cause collisions).")
            .define("aliases.enableAbbreviations", false);

    public static final ForgeConfigSpec.BooleanValue LOG_ALIASES = BUILDER
            .comment("Log the resolved alias map to the console at startup (debug)")
            .define("aliases.debugLog", false);

    public static final ForgeConfigSpec.BooleanValue ALIAS_FILE_ENABLED = BUILDER
            .comment(
                    "Write the full resolved alias map to config/jef-aliases.generated.properties,",
                    "create config/jef-aliases.properties on first run, and load overrides from that file.",
                    "This makes all auto-generated/predefined aliases editable without needing to copy them into the TOML.")
            .define("aliases.aliasFile.enabled", true);

    /**
     * The validator accepts only strings whose first '=' sits past index 0, so
     * "ad=minecraft:generic.attack_damage" passes with '=' at index 2, while "=x" and "ad" are
     * rejected. AttributeAliasIndex.rebuild also skips entries with nothing after '='.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MANUAL_ALIASES = BUILDER
            .comment(
                    "Manual alias overrides in the form 'alias=namespace:path'.",
                    "Examples:",
                    "  ad=minecraft:generic.attack_damage",
                    "  entityreach=attributeslib:entity_reach",
                    "Manual aliases override auto-generated ones.")
            .defineListAllowEmpty(
                    "aliases.manual",
                    List.of(),
                    o -> o instanceof String s && s.contains("=") && s.indexOf('=') > 0);

    public static final ForgeConfigSpec.BooleanValue SHOW_DPS_TOOLTIP = BUILDER
            .comment("Add a computed DPS line to item tooltips (client-side).")
            .define("tooltips.showDps", false);

    public static final ForgeConfigSpec.BooleanValue USE_PLAYER_CONTEXT_COMBAT = BUILDER
            .comment(
                    "When filtering combat attributes (!ad/!as/!akb/!dps), include the current client's player buffs/effects baseline.",
                    "This makes results match tooltips when Strength/other effects change displayed damage.",
                    "Warning: results depend on the current player state (potions, gear, etc.).")
            .define("filters.usePlayerContextCombat", true);

    /**
     * Must stay below every define: static fields initialize in textual order, so a value defined
     * after this line would be missing from the built spec.
     */
    public static final ForgeConfigSpec CLIENT_SPEC = BUILDER.build();

    @Mod.EventBusSubscriber(modid = "jef", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class Events {
        @SubscribeEvent
        public static void onConfigLoad(ModConfigEvent event) {
            ModConfig config = event.getConfig();
            // The event type is checked because every alias setting is read from CLIENT_SPEC; a
            // rebuild on any other config type would not pick up new alias values.
            if (config.getType() == ModConfig.Type.CLIENT) {
                AttributeAliasIndex.rebuild();
            }
        }
    }
}
