// Stand-in for the Paper server internals (see README): the serializers of synched entity data values.
package net.minecraft.network.syncher;

public enum EntityDataSerializers {
    BYTE, FLOAT
}
