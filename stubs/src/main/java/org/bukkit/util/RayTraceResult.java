// Stand-in for the Bukkit API (see README).
package org.bukkit.util;

import org.bukkit.block.Block;

/** Where a ray trace hit, and the block it hit (null if none). */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this.hitPosition = hitPosition.clone(); this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
}
