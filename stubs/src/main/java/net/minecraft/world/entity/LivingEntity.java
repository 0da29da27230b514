// Stand-in for the Paper server internals (see README): the health slot of a living entity's synched data.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;

public abstract class LivingEntity {
    public static final SynchedEntityData.EntityDataAccessor DATA_HEALTH_ID =
            new SynchedEntityData.EntityDataAccessor(9, EntityDataSerializers.FLOAT);
}
