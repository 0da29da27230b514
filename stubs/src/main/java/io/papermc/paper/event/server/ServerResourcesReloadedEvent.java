// Stand-in for the Paper API (see README).
package io.papermc.paper.event.server;

import org.bukkit.event.Event;

/** Fired after the server's data packs (recipes among them) were reloaded. */
public class ServerResourcesReloadedEvent extends Event {
}
