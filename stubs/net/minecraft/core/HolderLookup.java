// Stand-in for Minecraft's HolderLookup: only the Provider type the mod passes to saved data and NBT code.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
