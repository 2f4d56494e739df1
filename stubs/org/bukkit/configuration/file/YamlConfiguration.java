/*
 * Reads YAML maps by dotted paths; unlike Bukkit, which logs an unreadable file, it ignores every
 * IOException, and getStringList turns every element, even null or nested, into text.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the server API's YamlConfiguration: a YAML file parsed by SnakeYAML, read by
 * dotted paths such as "security.allow-console". A missing file reads as empty.
 */
public class YamlConfiguration {

    private Map<?, ?> root = Map.of();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map) config.root = (Map<?, ?>) loaded;
        } catch (IOException e) {
            // a missing file reads as empty, as on a server
        }
        return config;
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\."))
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values)
            for (Object v : values) list.add(String.valueOf(v));
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> values)
            for (Object v : values) if (v instanceof Map<?, ?> m) list.add(m);
        return list;
    }
}
