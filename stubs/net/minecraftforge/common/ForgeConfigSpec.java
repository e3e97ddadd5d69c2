// Stand-in for Forge's ForgeConfigSpec: typed values kept in a TOML file, read with night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    @Nullable
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    /**
     * Reads the file, creating it when missing. Missing or mistyped entries get their defaults and
     * list elements the validator refuses are dropped; the file is written back only then.
     */
    public void load(Path file) {
        try (CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            loaded.load();
            boolean changed = false;
            for (ConfigValue<?> value : values) {
                Object current = loaded.get(value.path);
                Object corrected = value.corrector.apply(current);
                if (corrected != current) {
                    loaded.set(value.path, corrected);
                    changed = true;
                }
                if (value.comment != null) {
                    loaded.setComment(value.path, value.comment);
                }
            }
            // Writes with no backup of the old file, unlike Forge, which backs up an incorrect
            // config before saving the corrected one.
            if (changed) {
                loaded.save();
            }
            config = loaded;
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        @Nullable
        private String comment;

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, v -> v instanceof Boolean ? v : defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, comment, v -> !(v instanceof List<?> list) ? defaultValue
                    : list.stream().allMatch(elementValidator) ? v : list.stream().filter(elementValidator).toList()));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        @Nullable
        private final String comment;
        private final UnaryOperator<Object> corrector;
        private ForgeConfigSpec spec;

        ConfigValue(String path, @Nullable String comment, UnaryOperator<Object> corrector) {
            this.path = path;
            this.comment = comment;
            this.corrector = corrector;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            if (spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return (T) spec.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, @Nullable String comment, UnaryOperator<Object> corrector) {
            super(path, comment, corrector);
        }
    }
}
