package world.landfall.landfallessentials.registry;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All helpers only queue entries in BLOCKS, so nothing exists until BLOCKS is registered on the
 * mod event bus. Block items go into ModItems.ITEMS, not here.
 */
public class ModBlocks {
    // Block registry - stores all registered blocks
    public static final DeferredRegister.Blocks BLOCKS = 
            DeferredRegister.createBlocks("landfallessentials");

    // ========== Basic Block Registration Methods ==========

    /**
     * Register a simple block with a material color.
     * Creates a block with default properties and the specified map color.
     * 
     * @param name The block name (will be used in registry)
     * @param mapColor The color to show on maps
     * @return DeferredBlock reference
     * 
     * Example:
     *   ModBlocks.registerSimpleBlock("pink_shonk", MapColor.PINK)
     *   ModBlocks.registerSimpleBlock("cotswold", MapColor.STONE)
     */
    public static DeferredBlock<Block> registerSimpleBlock(String name, MapColor mapColor) {
        // Only the map colour is set; every other property keeps the Properties.of() defaults. The
        // block is a plain Block.
        return BLOCKS.registerSimpleBlock(name, 
                BlockBehaviour.Properties.of().mapColor(mapColor));
    }

    /**
     * Register a fully custom block with specific properties.
     * Use this when you need full control over block behavior and appearance.
     * 
     * @param name The block name
     * @param properties Full BlockBehaviour.Properties configuration
     * @return DeferredBlock reference
     * 
     * Example:
     *   ModBlocks.registerBlock("my_block", 
     *       BlockBehaviour.Properties.of()
     *           .strength(2.0f)
     *           .mapColor(MapColor.PINK)
     *           .requiresCorrectToolForDrops())
     */
    public static DeferredBlock<Block> registerBlock(String name, 
                                                     BlockBehaviour.Properties properties) {
        // The Properties instance is used as given. Its settings are whatever the caller
        // configured, with no defaults added.
        return BLOCKS.registerSimpleBlock(name, properties);
    }

    /**
     * Register a custom block implementation.
     * Use this when you need custom block behavior beyond what properties provide.
     * 
     * @param name The block name
     * @param blockSupplier Supplier that creates your custom Block instance
     * @return DeferredBlock reference
     * 
     * Example:
     *   ModBlocks.registerCustomBlock("custom", 
     *       () -> new MyCustomBlock(BlockBehaviour.Properties.of()))
     */
    public static <T extends Block> DeferredBlock<T> registerCustomBlock(String name, 
                                                                         Supplier<T> blockSupplier) {
        // The supplier runs during registration, not when this method is called. It must build the
        // block then instead of returning one made earlier.
        return BLOCKS.register(name, blockSupplier);
    }

    // ========== Block Type Registration Methods ==========

    /**
     * Register a stone-type block by copying Minecraft stone properties.
     * Creates a block with stone-like hardness and behavior.
     * 
     * @param name The block name
     * @param mapColor The color to show on maps
     * @return DeferredBlock reference
     * 
     * Example:
     *   ModBlocks.registerStoneBlock("cotswold", MapColor.SNOW)
     */
    public static DeferredBlock<Block> registerStoneBlock(String name, MapColor mapColor) {
        // ofFullCopy takes stone's hardness, resistance, sound and other settings. mapColor comes
        // after it, so it overrides the copied colour. Reversing the order would lose the given
        // colour.
        return BLOCKS.registerSimpleBlock(name,
                BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
                        .mapColor(mapColor));
    }

    /**
     * Register a custom stone-type block implementation.
     * The supplier is responsible for creating the block with its own properties.
     * 
     * @param name The block name
     * @param blockSupplier Supplier for your custom block class
     * @return DeferredBlock reference
     */
    public static <T extends Block> DeferredBlock<T> registerCustomStoneBlock(String name,
                                                                              Supplier<T> blockSupplier) {
        // This registers exactly like registerCustomBlock. No stone properties are applied, so the
        // supplier must set them itself.
        return BLOCKS.register(name, blockSupplier);
    }

    /**
     * Register a wood-type block by copying Minecraft wood properties.
     * Creates a block with wood-like hardness and behavior.
     * 
     * @param name The block name
     * @param mapColor The color to show on maps
     * @return DeferredBlock reference
     * 
     * Example:
     *   ModBlocks.registerWoodBlock("pink_planks", MapColor.PINK)
     */
    public static DeferredBlock<Block> registerWoodBlock(String name, MapColor mapColor) {
        // Copies oak planks' settings, then overrides the map colour.
        return BLOCKS.registerSimpleBlock(name,
                BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                        .mapColor(mapColor));
    }

    /**
     * Register a metal-type block by copying Minecraft metal properties.
     * Creates a block with metal-like hardness and behavior.
     * 
     * @param name The block name
     * @param mapColor The color to show on maps
     * @return DeferredBlock reference
     * 
     * Example:
     *   ModBlocks.registerMetalBlock("landfallium_block", MapColor.COLOR_GRAY)
     */
    public static DeferredBlock<Block> registerMetalBlock(String name, MapColor mapColor) {
        // Copies iron block's settings, then overrides the map colour.
        return BLOCKS.registerSimpleBlock(name,
                BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                        .mapColor(mapColor));
    }

    /**
     * Register a glass-type block by copying Minecraft glass properties.
     * 
     * @param name The block name
     * @param mapColor The color to show on maps
     * @return DeferredBlock reference
     */
    public static DeferredBlock<Block> registerGlassBlock(String name, MapColor mapColor) {
        // Only glass's properties are copied. The block class is still a plain Block, so behaviour
        // that lives in the vanilla glass class is not gained.
        return BLOCKS.registerSimpleBlock(name,
                BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
                        .mapColor(mapColor));
    }

    // ========== Convenience Methods for BlockItem Registration ==========

    /**
     * Register a BlockItem for an already registered block.
     * This is the most common pattern for blocks that players can place/collect.
     * 
     * @param name The item name
     * @param block The registered block
     * @return DeferredItem<BlockItem> reference for the block's item
     * 
     * Example:
     *   DeferredBlock<Block> block = ModBlocks.registerSimpleBlock("pink_shonk_block", MapColor.PINK);
     *   var item = ModBlocks.registerBlockItem("pink_shonk_block", block);
     */
    public static DeferredItem<BlockItem> registerBlockItem(String name, DeferredBlock<? extends Block> block) {
        // Uses the default item properties. The item name need not match the block name.
        return ModItems.ITEMS.registerSimpleBlockItem(name, block);
    }

    /**
     * Register a BlockItem for an already registered block with custom item properties.
     * Use this when you need custom item behavior (stack size, food, tools, etc.).
     * 
     * @param name The item name
     * @param block The registered block
     * @param properties Custom item properties
     * @return DeferredItem<BlockItem> reference
     * 
     * Example:
     *   ModBlocks.registerBlockItem("crafting_table", craftingTableBlock,
     *       new Item.Properties().stacksTo(16))
     */
    public static DeferredItem<BlockItem> registerBlockItem(String name,
                                                            DeferredBlock<? extends Block> block,
                                                            Item.Properties properties) {
        // block.get() runs inside the supplier, so the block must be registered before items are.
        return ModItems.ITEMS.register(name, () -> new BlockItem(block.get(), properties));
    }

}
