// Stand-in for the PlaceholderAPI API (see README): fills in %identifier_params% through the registered expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {}

    /** Placeholders with no expansion, or that it does not answer, stay as typed. */
    public static String setPlaceholders(Player player, String text) {
        Map<String, PlaceholderExpansion> expansions = ((standin.plugins.PlaceholderAPI) Bukkit.getPluginManager().getPlugin("PlaceholderAPI")).expansions;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }
}
