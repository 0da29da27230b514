// Stand-in for the Bukkit API (see README).
package org.bukkit.event;

/** Base of all events; the stand-in bus finds handlers by reflection, so there is no handler list. */
public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
