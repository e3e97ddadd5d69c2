// Stand-in for Minecraft's Attributes: the vanilla attributes the mod names, registered as minecraft:generic.*.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    public static final Attribute f_22281_ = register("attack_damage", 2.0);
    public static final Attribute f_22283_ = register("attack_speed", 4.0);
    public static final Attribute f_22282_ = register("attack_knockback", 0.0);
    public static final Attribute f_22284_ = register("armor", 0.0);
    public static final Attribute f_22285_ = register("armor_toughness", 0.0);
    public static final Attribute f_22278_ = register("knockback_resistance", 0.0);

    private Attributes() {
    }

    /**
     * Attributes here have no minimum or maximum, unlike Minecraft's ranged attributes.
     */
    private static Attribute register(String name, double defaultValue) {
        return BuiltInRegistries.f_256951_.register(new ResourceLocation("minecraft", "generic." + name),
                new Attribute("attribute.name.generic." + name, defaultValue));
    }
}
