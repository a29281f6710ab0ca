// Stand-in for Minecraft's StringRepresentable: the name a value has in block-state text.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
