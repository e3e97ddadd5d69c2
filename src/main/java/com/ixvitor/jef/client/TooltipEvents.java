/*
 * Adds a "DPS" line to item tooltips while the client option is on. The value comes from
 * JeiStatFilter.computeDps, so tooltips and the combat filters share one calculation.
 */
package com.ixvitor.jef.client;

import com.ixvitor.jef.Config;
import com.ixvitor.jef.search.JeiStatFilter;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jef", value = Dist.CLIENT)
public final class TooltipEvents {
    private TooltipEvents() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (!Config.SHOW_DPS_TOOLTIP.get()) {
            return;
        }

        ItemStack stack = event.getItemStack();
        double dps = JeiStatFilter.computeDps(stack);
        // Zero or negative results add no line. A positive value is formatted to two decimals, so
        // 1.6 prints as "DPS: 1.60".
        if (dps <= 0.0) {
            return;
        }

        List<Component> tooltip = event.getToolTip();
        tooltip.add(Component.m_237113_(String.format("DPS: %.2f", dps)));
    }
}
