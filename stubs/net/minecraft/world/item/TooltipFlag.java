// Stand-in for Minecraft's TooltipFlag: normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    final class Default implements TooltipFlag {
        public static final Default f_256752_ = new Default();
        public static final Default f_256730_ = new Default();
    }
}
