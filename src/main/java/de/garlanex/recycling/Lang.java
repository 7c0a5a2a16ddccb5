/*
 * Translates the built-in message strings into English when the language is "en", using a
 * tab-separated table loaded once from the messages-en.tsv resource. Each string is looked up
 * exactly first. Keys containing {0} are also compiled into anchored patterns, so a message with
 * runtime values already filled in can still be matched and its values carried into the English
 * text. With "de", every string is returned unchanged.
 */
package de.garlanex.recycling;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Lang {
    private static String language = "de";
    private static final Map<String, String> EN = new LinkedHashMap<>();
    private record Template(Pattern pattern, String translated) {}
    private static final List<Template> TEMPLATES = new ArrayList<>();
    static {
        try (InputStream stream = Objects.requireNonNull(Lang.class.getResourceAsStream("/messages-en.tsv"));
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] pair = line.split("\t", 2);
                // A row without a tab, a repeated key or a missing resource makes class
                // initialisation fail, so a partial table is never used.
                if (pair.length != 2) throw new IOException("Invalid translation row");
                if (EN.put(pair[0], pair[1]) != null) throw new IOException("Duplicate translation: " + pair[0]);
                if (pair[0].contains("{0}")) {
                    Matcher fields = Pattern.compile("\\{[0-9]+\\}").matcher(pair[0]);
                    StringBuilder regex = new StringBuilder("^");
                    int end = 0;
                    while (fields.find()) {
                        // Literal text between placeholders is quoted and each placeholder becomes
                        // a lazy capture, so the key "A {0} B" yields ^\QA \E(.*?)\Q B\E$.
                        regex.append(Pattern.quote(pair[0].substring(end, fields.start()))).append("(.*?)");
                        end = fields.end();
                    }
                    regex.append(Pattern.quote(pair[0].substring(end))).append("$");
                    TEMPLATES.add(new Template(Pattern.compile(regex.toString()), pair[1]));
                }
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    static void use(String code) { if (!Set.of("de", "en").contains(code)) throw new IllegalArgumentException("Language must be de or en"); language = code; }
    static String code() { return language; }
    static String text(String source) {
        if (!language.equals("en")) return source;
        String exact = EN.get(source);
        if (exact != null) return exact;
        // Templates are tried in file order and the first full match wins. A source matching
        // nothing is returned as is.
        for (Template template : TEMPLATES) {
            Matcher match = template.pattern.matcher(source);
            if (!match.matches()) continue;
            String result = template.translated;
            Matcher fields = Pattern.compile("\\{([0-9]+)\\}").matcher(result);
            StringBuffer output = new StringBuffer();
            while (fields.find()) fields.appendReplacement(output, Matcher.quoteReplacement(match.group(Integer.parseInt(fields.group(1)) + 1)));
            fields.appendTail(output);
            return output.toString();
        }
        return source;
    }
}
