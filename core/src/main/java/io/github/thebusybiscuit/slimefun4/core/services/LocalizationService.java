/*
 * Loads messages.yml from the plugin jar once, read as UTF-8. sendMessage looks a message up by
 * key, optionally after the prefix entry, and turns its '&' codes into a component.
 */
package io.github.thebusybiscuit.slimefun4.core.services;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sends the messages of the bundled messages.yml, with '&' colour codes.
 */
public final class LocalizationService {

    private final YamlConfiguration messages;

    public LocalizationService(@Nonnull Slimefun plugin) {
        messages = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource("messages.yml"), StandardCharsets.UTF_8));
    }

    public void sendMessage(@Nonnull CommandSender sender, @Nonnull String key, boolean addPrefix) {
        String message = messages.getString(key);
        // A missing key is sent as the key text itself; for example, an absent "foo.bar" sends
        // "foo.bar", after the prefix when requested.
        String text = (addPrefix ? messages.getString("prefix") : "") + (message == null ? key : message);
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(text));
    }
}
