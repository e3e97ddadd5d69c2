// Stand-in for Minecraft's ItemStack: a named item with attribute modifiers per equipment slot.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public class ItemStack {
    private static final DecimalFormat NUMBER = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private final String name;
    private final Map<EquipmentSlot, Multimap<Attribute, AttributeModifier>> modifiers = new EnumMap<>(EquipmentSlot.class);

    public ItemStack(String name) {
        this.name = name;
    }

    /** Adds a modifier for one slot; the game builds its items with this. */
    public ItemStack with(EquipmentSlot slot, Attribute attribute, double amount, AttributeModifier.Operation operation) {
        modifiers.computeIfAbsent(slot, s -> LinkedHashMultimap.create()).put(attribute, new AttributeModifier(amount, operation));
        return this;
    }

    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        return modifiers.getOrDefault(slot, ImmutableMultimap.of());
    }

    /** The name, then a header and a line a modifier for each slot that has any; then ItemTooltipEvent. */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(name));
        // No blank line precedes each slot header in this stub, unlike Minecraft.
        modifiers.forEach((slot, bySlot) -> {
            lines.add(Component.m_237113_(I18n.m_118938_("item.modifiers." + slot.name().toLowerCase(Locale.ROOT))));
            bySlot.forEach((attribute, modifier) -> {
                boolean add = modifier.m_22217_() == AttributeModifier.Operation.ADDITION;
                // Knockback resistance is not scaled by ten, the player's base attack damage and
                // speed are not folded in, and zero amounts still print, unlike Minecraft.
                double amount = add ? modifier.m_22218_() : modifier.m_22218_() * 100;
                lines.add(Component.m_237113_((amount < 0 ? "" : "+") + NUMBER.format(amount) + (add ? " " : "% ")
                        + I18n.m_118938_(attribute.m_22087_())));
            });
        });
        return MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, flag, lines, player)).getToolTip();
    }

    @Override
    public String toString() {
        return name;
    }
}
