// Stand-in for the Bukkit API (see README).
package org.bukkit;

public enum Sound { ENTITY_EXPERIENCE_ORB_PICKUP, UI_BUTTON_CLICK }
