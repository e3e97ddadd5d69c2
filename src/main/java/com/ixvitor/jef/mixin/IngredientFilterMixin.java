/*
 * Hooks JEI's IngredientFilter.getIngredientListUncached at its head and at its return, and the
 * two hooks share four per-instance expression lists. At the head, JeiStatFilter parses the query
 * and the lists are filled. Only the remaining plain text is handed on to JEI as the method
 * argument. At return, the stored lists filter the stream JEI produced. The return hook reads
 * whatever the latest head hook stored, so both must run within the same call. The filter lambda
 * reads the fields each time it is evaluated, which happens when the stream is consumed.
 */
package com.ixvitor.jef.mixin;

import com.ixvitor.jef.search.JeiStatFilter;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mezz.jei.gui.ingredients.IngredientFilter", remap = false)
public class IngredientFilterMixin {
    /**
     * Stat expressions are tested against the ItemStack: every include must match, and any
     * matching exclude drops the item. The tooltip lists follow the same rule.
     */
    @Unique
    private List<JeiStatFilter.Expression> jef$include = List.of();
    @Unique
    private List<JeiStatFilter.Expression> jef$exclude = List.of();
    @Unique
    private List<JeiStatFilter.TooltipExpression> jef$includeTooltip = List.of();
    @Unique
    private List<JeiStatFilter.TooltipExpression> jef$excludeTooltip = List.of();
    @Unique
    @Nullable
    private static volatile Object JEF$TYPED_INGREDIENT_GET_INGREDIENT;

    /**
     * Remove our filter tokens from the JEI text query,
     * but keep everything else for JEI to handle normally.
     */
    @SuppressWarnings("unchecked")
    @ModifyVariable(method = "getIngredientListUncached", at = @At("HEAD"), argsOnly = true)
    private String jef$stripAndParseStatTokens(String filterText) {
        // Parsing here, before JEI reads the argument, is what keeps the filter tokens out of
        // JEI's own text search.
        JeiStatFilter.Parsed parsed = JeiStatFilter.parseAndStrip(filterText);
        jef$include = parsed.include;
        jef$exclude = parsed.exclude;
        jef$includeTooltip = parsed.includeTooltip;
        jef$excludeTooltip = parsed.excludeTooltip;
        return parsed.vanilla;
    }

    /**
     * After JEI builds its normal filtered stream, apply our stat predicate to item ingredients.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Inject(method = "getIngredientListUncached", at = @At("RETURN"), cancellable = true)
    private void jef$applyStatFiltering(String filterText,
            CallbackInfoReturnable<Stream> cir) {
        Stream original = cir.getReturnValue();
        // With all four lists empty, JEI's stream is returned unchanged, so a query without filter
        // tokens costs no extra work.
        if ((jef$include == null || jef$include.isEmpty())
                && (jef$exclude == null || jef$exclude.isEmpty())
                && (jef$includeTooltip == null || jef$includeTooltip.isEmpty())
                && (jef$excludeTooltip == null || jef$excludeTooltip.isEmpty())) {
            return;
        }

        Stream filtered = original.filter(typedIngredient -> {

            // The ingredient is pulled out of JEI's typed wrapper through JeiStatFilter; anything
            // that is not an ItemStack falls to the non-item rule below.
            Object ingredient = JeiStatFilter.getIngredientReflective(typedIngredient);

            if (!(ingredient instanceof ItemStack stack)) {
                // Only items are filtered; other ingredients pass only when there are no include filters.
                return (jef$include == null || jef$include.isEmpty())
                        && (jef$includeTooltip == null || jef$includeTooltip.isEmpty());
            }

            // Checks run in a fixed order: includes, excludes, tooltip includes, then tooltip
            // excludes. The first failed check rejects the item, so later expressions are not
            // evaluated for it.
            if (jef$include != null) {
                for (JeiStatFilter.Expression expr : jef$include) {
                    if (!expr.matches(stack))
                        return false;
                }
            }

            if (jef$exclude != null) {
                for (JeiStatFilter.Expression expr : jef$exclude) {
                    if (expr.matches(stack))
                        return false;
                }
            }

            if (jef$includeTooltip != null) {
                for (JeiStatFilter.TooltipExpression expr : jef$includeTooltip) {
                    if (!expr.matches(stack))
                        return false;
                }
            }

            if (jef$excludeTooltip != null) {
                for (JeiStatFilter.TooltipExpression expr : jef$excludeTooltip) {
                    if (expr.matches(stack))
                        return false;
                }
            }

            return true;
        });

        // Replacing the return value from a RETURN injection requires cancellable = true on the
        // @Inject.
        cir.setReturnValue(filtered);
    }
}
