// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names plus the beds, registered under minecraft:<id>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers each block under the minecraft namespace when the class loads, including sixteen
 * coloured beds. Unlike Minecraft's Blocks, which has a constant for each bed, the beds here get
 * no fields.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Properties.of()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6.0f)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.ofFullCopy(STONE).strength(2.0f, 6.0f)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0f, 3.0f)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(5.0f, 6.0f)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f, 0.3f).noOcclusion()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.8f, 0.8f)));

    static {
        for (String colour : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            register(colour + "_bed", new BedBlock(Properties.of().mapColor(MapColor.WOOL).strength(0.2f, 0.2f)));
        }
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
