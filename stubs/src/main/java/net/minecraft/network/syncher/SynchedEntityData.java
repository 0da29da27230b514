// Stand-in for the Paper server internals (see README): synched entity data slots and the values sent in entity data packets.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public record EntityDataAccessor(int id, EntityDataSerializers serializer) {
    }

    public record DataValue(int id, EntityDataSerializers serializer, Object value) {
    }
}
