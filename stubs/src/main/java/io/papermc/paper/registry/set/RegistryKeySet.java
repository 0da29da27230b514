// Stand-in for the Paper API (see README).
package io.papermc.paper.registry.set;

import java.util.Collection;

import io.papermc.paper.registry.TypedKey;

/** A set of registry entries given by their keys. */
public interface RegistryKeySet<T> {
    Collection<TypedKey<T>> values();
}
