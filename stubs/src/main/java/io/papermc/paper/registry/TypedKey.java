// Stand-in for the Paper API (see README).
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;

/** A key of a registry entry of type T. */
public interface TypedKey<T> {
    Key key();
}
