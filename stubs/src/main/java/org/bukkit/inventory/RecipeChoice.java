// Stand-in for the Bukkit API (see README).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;

import io.papermc.paper.registry.set.RegistryKeySet;
import org.bukkit.Material;

/** What an ingredient slot of a recipe accepts. */
public interface RecipeChoice {
    /** Paper: the choice of an empty slot. */
    static RecipeChoice empty() { return Empty.INSTANCE; }

    enum Empty implements RecipeChoice { INSTANCE }

    /** Any of the given materials. */
    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) { this(Arrays.asList(choices)); }
        public MaterialChoice(List<Material> choices) { this.choices = List.copyOf(choices); }

        public List<Material> getChoices() { return choices; }
        @Override public boolean equals(Object o) { return o instanceof MaterialChoice m && choices.equals(m.choices); }
        @Override public int hashCode() { return choices.hashCode(); }
    }

    /** Paper: any of the given item types. */
    record ItemTypeChoice(RegistryKeySet<ItemType> itemTypes) implements RecipeChoice {}
}
