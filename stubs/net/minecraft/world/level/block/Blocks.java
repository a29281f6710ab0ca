// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names plus the beds, registered under minecraft:<id>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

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

    /**
     * Host console: parses `<block id>[prop=value,...]` (the id of any registered block, vanilla or mod) into a state;
     * unnamed properties keep the block's defaults. Throws IllegalArgumentException with the reason.
     */
    public static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
            throw new IllegalArgumentException("Unknown block type '" + id + "'");
        }
        Block block = BuiltInRegistries.BLOCK.get(location);
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        if (!text.endsWith("]")) throw new IllegalArgumentException("Expected closing ] for block state properties");
        String inner = text.substring(bracket + 1, text.length() - 1).trim();
        if (inner.isEmpty()) return state;
        for (String pair : inner.split(",")) {
            String[] kv = pair.split("=", 2);
            Property<?> property = block.getStateDefinition().getProperty(kv[0].trim());
            if (property == null) throw new IllegalArgumentException("Block " + id + " does not have property '" + kv[0].trim() + "'");
            if (kv.length < 2) throw new IllegalArgumentException("Expected value for property '" + property.getName() + "' on block " + id);
            state = withValue(state, property, kv[1].trim(), id);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value, String id) {
        T parsed = property.getValue(value).orElseThrow(() -> new IllegalArgumentException(
                "Block " + id + " does not accept '" + value + "' for " + property.getName() + " property"));
        return state.setValue(property, parsed);
    }
}
