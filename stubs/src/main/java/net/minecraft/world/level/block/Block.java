// Stand-in for the Paper server internals (see README): the global block state ids, one state for each block material in order, air first.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.Material;

public class Block {
    private static final List<BlockState> STATES = new ArrayList<>();
    private static final Map<Material, BlockState> BY_MATERIAL = new EnumMap<>(Material.class);

    static {
        STATES.add(new BlockState(Material.AIR, 0));
        for (Material material : Material.values())
            if (material.isBlock() && material != Material.AIR)
                STATES.add(new BlockState(material, STATES.size()));
        for (BlockState state : STATES)
            BY_MATERIAL.put(state.material(), state);
    }

    public static int getId(BlockState state) {
        return state.id();
    }

    public static BlockState stateOf(Material material) {
        return BY_MATERIAL.get(material);
    }

    /** The state of an id, or null when no state has it. */
    public static BlockState byId(int id) {
        return id >= 0 && id < STATES.size() ? STATES.get(id) : null;
    }

    public static int count() {
        return STATES.size();
    }
}
