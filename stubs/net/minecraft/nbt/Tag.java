// Stand-in for Minecraft's NBT Tag: only the members this mod and the host call.
package net.minecraft.nbt;

/** A compound or list node; plain values live inside CompoundTag as boxed Java values. */
public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    byte getId();

    Tag copy();
}
