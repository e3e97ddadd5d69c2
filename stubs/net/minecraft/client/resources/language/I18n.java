// Stand-in for Minecraft's I18n: English text from a language table the game fills.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public final class I18n {
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    private I18n() {
    }

    /** The key itself when the table does not know it. */
    public static String m_118938_(String key, Object... args) {
        return String.format(LANGUAGE.getOrDefault(key, key), args);
    }
}
