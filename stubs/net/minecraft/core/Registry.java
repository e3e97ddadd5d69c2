// Stand-in for Minecraft's Registry: values by id, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    /** The game registers its content here; a second value for one id replaces the first. */
    public <V extends T> V register(ResourceLocation id, V value) {
        entries.put(id, value);
        return value;
    }

    public Set<ResourceLocation> m_6566_() {
        return entries.keySet();
    }

    public T m_7745_(ResourceLocation id) {
        return entries.get(id);
    }

    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(entries.get(id));
    }
}
