// Stand-in for the game's chat text: literal or translated text with appended strings. Not the
// game's code. Translations come from the en_us.json files the host loads.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public final class Component {
    private static final Map<String, String> LANGUAGE = new HashMap<>();

    private final String text;
    private final boolean translate;
    private final StringBuilder appended = new StringBuilder();

    private Component(String text, boolean translate) { this.text = text; this.translate = translate; }

    public static Component translatable(String key) { return new Component(key, true); }
    public static Component literal(String text) { return new Component(text, false); }

    public Component append(String s) { appended.append(s); return this; }

    public String getString() {
        return (translate ? LANGUAGE.getOrDefault(text, text) : text) + appended;
    }

    /** For the stand-in host: reads assets/NAMESPACE/lang/en_us.json from the classpath. */
    public static void loadLanguage(String namespace) throws IOException {
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = Component.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return;
            Map<String, String> m = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
            LANGUAGE.putAll(m);
        }
    }
}
