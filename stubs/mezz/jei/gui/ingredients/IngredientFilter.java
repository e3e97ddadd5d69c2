// Stand-in for JEI's IngredientFilter: JEI's plain-text search over the ingredient list.
package mezz.jei.gui.ingredients;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mezz.jei.library.ingredients.TypedIngredient;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class IngredientFilter {
    private static final Pattern TOKEN = Pattern.compile("-?#?\"[^\"]*\"?|\\S+");

    private final List<TypedIngredient<?>> ingredients;

    public IngredientFilter(List<TypedIngredient<?>> ingredients) {
        this.ingredients = ingredients;
    }

    /**
     * Alternatives split by '|'; an ingredient shown for one of them has every word, or quoted
     * words, in its name ('#word' in its tooltip) and no '-word'. Blank text shows everything.
     */
    public Stream<TypedIngredient<?>> getIngredientListUncached(String filterText) {
        List<List<String>> alternatives = new ArrayList<>();
        for (String alternative : filterText.toLowerCase(Locale.ROOT).split("\\|")) {
            List<String> tokens = new ArrayList<>();
            Matcher m = TOKEN.matcher(alternative);
            while (m.find()) {
                tokens.add(m.group().replace("\"", ""));
            }
            if (!tokens.isEmpty()) {
                alternatives.add(tokens);
            }
        }
        return ingredients.stream().filter(typed -> alternatives.isEmpty()
                || alternatives.stream().anyMatch(tokens -> tokens.stream().allMatch(token -> matches(typed.getIngredient(), token))));
    }

    /**
     * Only a '#' prefix is special in this stub. JEI also gives '@', '$' and '%' their own
     * meanings (mod name, tag, creative tab), which here are just part of a name word.
     */
    private static boolean matches(Object ingredient, String token) {
        boolean exclude = token.startsWith("-");
        String word = exclude ? token.substring(1) : token;
        String text = ingredient.toString();
        if (word.startsWith("#")) {
            word = word.substring(1);
            if (ingredient instanceof ItemStack stack) {
                text = stack.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.Default.f_256752_).stream()
                        .map(Component::getString).collect(Collectors.joining("\n"));
            }
        }
        return text.toLowerCase(Locale.ROOT).contains(word) != exclude;
    }
}
