// Stand-in for the PlaceholderAPI API (see README): the base class of a placeholder expansion.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** The value of %identifier_params%, or null to leave it as typed. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Whether the expansion stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** Adds this expansion to the PlaceholderAPI plug-in; false when that plug-in is absent. */
    public boolean register() {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof standin.plugins.PlaceholderAPI papi)) return false;
        papi.expansions.put(getIdentifier(), this);
        return true;
    }
}
