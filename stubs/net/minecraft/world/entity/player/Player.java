// Stand-in for Minecraft's Player: base attribute values plus the modifiers of the held item.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class Player {
    private ItemStack mainHand = new ItemStack("Air");

    public void setMainHand(ItemStack stack) {
        mainHand = stack;
    }

    public ItemStack m_21205_() {
        return mainHand;
    }

    /** (base + additions), plus that times each MULTIPLY_BASE, times (1 + each MULTIPLY_TOTAL). */
    public double m_21133_(Attribute attribute) {
        double base = attribute == Attributes.f_22281_ ? 1.0 : attribute.getDefaultValue();
        double multiplyBase = 0.0;
        double multiplyTotal = 1.0;
        for (AttributeModifier modifier : mainHand.m_41638_(EquipmentSlot.MAINHAND).get(attribute)) {
            switch (modifier.m_22217_()) {
                case ADDITION -> base += modifier.m_22218_();
                case MULTIPLY_BASE -> multiplyBase += modifier.m_22218_();
                case MULTIPLY_TOTAL -> multiplyTotal *= 1.0 + modifier.m_22218_();
            }
        }
        // Counts only the main-hand modifiers and never clamps, unlike Minecraft, which applies
        // all of the player's modifiers and clamps to the attribute's range.
        return base * (1.0 + multiplyBase) * multiplyTotal;
    }
}
