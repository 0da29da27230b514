// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
