// Stand-in for Minecraft's AttributeModifier: an amount and how it applies.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }

    private final double amount;
    private final Operation operation;

    /**
     * Carries no UUID or name in this stub, unlike Minecraft's modifier.
     */
    public AttributeModifier(double amount, Operation operation) {
        this.amount = amount;
        this.operation = operation;
    }

    public Operation m_22217_() {
        return operation;
    }

    public double m_22218_() {
        return amount;
    }
}
