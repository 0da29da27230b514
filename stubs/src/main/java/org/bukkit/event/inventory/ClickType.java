// Stand-in for the Bukkit API (see README).
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DROP }
