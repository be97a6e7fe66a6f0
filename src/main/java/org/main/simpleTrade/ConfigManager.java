package org.main.simpleTrade;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads config.yml from the plugin's data folder and turns its MiniMessage strings into
 * components.
 */
public final class ConfigManager {

    private final JavaPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies the default config into the data folder when it is missing, then reads the file.
     */
    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
    }

    public int getInt(String path, int def) {
        return plugin.getConfig().getInt(path, def);
    }

    /**
     * A missing or unknown material name falls back to the default.
     */
    public Material getMaterial(String path, Material def) {
        String name = plugin.getConfig().getString(path, null);
        if (name == null) return def;
        try {
            return Material.valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /**
     * Key/value pairs as placeholders whose values are inserted as plain text, never parsed as
     * tags.
     */
    public TagResolver ph(String... keyValues) {
        TagResolver.Builder builder = TagResolver.builder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            builder.resolver(Placeholder.unparsed(keyValues[i], keyValues[i + 1]));
        }
        return builder.build();
    }

    public Component cfg(String path) {
        return cfg(path, TagResolver.empty());
    }

    /**
     * A missing path shows as the path itself, so the admin sees which entry to add.
     */
    public Component cfg(String path, TagResolver ph) {
        return miniMessage.deserialize(plugin.getConfig().getString(path, path), ph);
    }

    public Component msg(String path) {
        return msg(path, TagResolver.empty());
    }

    /**
     * The same as cfg, with the messages.prefix string in front.
     */
    public Component msg(String path, TagResolver ph) {
        return cfg("messages.prefix").append(cfg(path, ph));
    }
}
