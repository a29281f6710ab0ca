// Stand-in for NeoForge's ModConfigSpec: only the members this mod calls. The file is plain `key = value` lines
// (strings quoted, lists in [ ]) with `#` comments; written with defaults when absent, read back on load.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Reads the file (values that are missing or invalid get their default) and writes it back complete. */
    public void load(Path file) throws IOException {
        Map<String, String> raw = new HashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                line = line.trim();
                int eq = line.indexOf('=');
                // A [section] header has no '=' and is skipped, so keys under it lose their prefix
                // and get defaults; a trailing # comment also spoils a value, though TOML allows
                // both.
                if (!line.isEmpty() && !line.startsWith("#") && eq > 0) {
                    raw.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            String text = raw.get(value.path);
            if (text != null && !value.parse(text)) {
                LOGGER.warn("Config value {} = {} is invalid, using the default", value.path, text);
            } else if (text == null) {
                value.reset();
            }
            for (String c : value.comment) out.append("# ").append(c).append('\n');
            // Sections are written as flat dotted keys, e.g. general.enabled = true, where
            // NeoForge writes a [general] table.
            out.append(value.path).append(" = ").append(format(value.get())).append("\n\n");
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, out.toString());
    }

    private static String format(Object v) {
        if (v instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        if (v instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object o : list) parts.add(format(o));
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(v);
    }

    /** Parses one value: "quoted string", [list], or a bare word/number (returned as its text). */
    private static Object parseText(String s) {
        if (s.startsWith("[") && s.endsWith("]")) {
            List<Object> list = new ArrayList<>();
            String body = s.substring(1, s.length() - 1).trim();
            int i = 0;
            while (i < body.length()) {
                int end = i;
                if (body.charAt(i) == '"') {
                    end = i + 1;
                    while (end < body.length() && body.charAt(end) != '"') end += body.charAt(end) == '\\' ? 2 : 1;
                    end++;
                } else {
                    while (end < body.length() && body.charAt(end) != ',') end++;
                }
                list.add(parseText(body.substring(i, Math.min(end, body.length())).trim()));
                i = end;
                while (i < body.length() && (body.charAt(i) == ',' || body.charAt(i) == ' ')) i++;
            }
            return list;
        }
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return s;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        /**
         * A pending comment stays for the next value here, while NeoForge attaches it to the
         * pushed section.
         */
        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = new String[0];
            values.add(value);
            return value;
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            // parseText yields only String or List, so any other default class, such as Integer,
            // never matches and the default always wins; NeoForge's TOML reader yields numbers.
            Function<Object, T> conv = o -> defaultValue.getClass().isInstance(o) ? (T) o : null;
            return add(new ConfigValue<>(key(name), defaultValue, conv));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(key(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                              Predicate<Object> elementValidator) {
            Function<Object, List<? extends T>> conv = o -> {
                // List elements reach the validator as String or List, never as the numbers or
                // booleans TOML would give.
                if (!(o instanceof List<?> list) || !list.stream().allMatch(elementValidator)) return null;
                return (List<? extends T>) list;
            };
            return add(new ConfigValue<>(key(name), defaultValue, conv));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        final String path;
        private final T defaultValue;
        private final Function<Object, T> converter;
        String[] comment = new String[0];
        private volatile T value;

        ConfigValue(String path, T defaultValue, Function<Object, T> converter) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.converter = converter;
            this.value = defaultValue;
        }

        /**
         * Returns the default before any load here; NeoForge throws when the config is not loaded
         * yet.
         */
        @Override
        public T get() { return value; }

        void reset() { value = defaultValue; }

        /** Takes the text from the file; false (and the default kept) when it is not a valid value. */
        boolean parse(String text) {
            T parsed;
            try {
                parsed = converter.apply(parseText(text));
            } catch (RuntimeException e) {
                parsed = null;
            }
            value = parsed != null ? parsed : defaultValue;
            return parsed != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, o -> "true".equals(o) ? Boolean.TRUE : "false".equals(o) ? Boolean.FALSE : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, o -> {
                int v = Integer.parseInt((String) o);
                return v >= min && v <= max ? v : null;
            });
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, long defaultValue, long min, long max) {
            super(path, defaultValue, o -> {
                long v = Long.parseLong((String) o);
                return v >= min && v <= max ? v : null;
            });
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, o -> {
                double v = Double.parseDouble((String) o);
                return v >= min && v <= max ? v : null;
            });
        }
    }
}
