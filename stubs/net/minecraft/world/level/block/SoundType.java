// Stand-in for Minecraft's SoundType: only the constants this mod uses (a name; sounds are not played from it).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");

    private final String name;

    public SoundType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
