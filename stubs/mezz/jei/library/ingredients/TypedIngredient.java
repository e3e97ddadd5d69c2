// Stand-in for JEI's typed ingredient: wraps an item or any other ingredient in the ingredient list.
package mezz.jei.library.ingredients;

public final class TypedIngredient<T> {
    private final T ingredient;

    public TypedIngredient(T ingredient) {
        this.ingredient = ingredient;
    }

    public T getIngredient() {
        return ingredient;
    }
}
