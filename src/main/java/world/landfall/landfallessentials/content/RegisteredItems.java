/*
 * Declares the mod's custom foods, plain items, blocks with their block items, and conduit items
 * as static deferred registry holders, and collects every item holder into one shared list. All
 * registration happens during class initialization: each static field calls a private helper or
 * the item register directly, and the helper registers through ModItems or ModBlocks and appends
 * the resulting item holder to ALL_ITEMS. The list therefore follows the textual order of the
 * fields and static blocks. Food properties are built once as constants above the items that use
 * them, and calling init() from outside is what triggers the whole sequence.
 */
package world.landfall.landfallessentials.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

import world.landfall.landfallessentials.block.custom.AsphaltBlock;
import world.landfall.landfallessentials.block.custom.BlueShonkBlock;
import world.landfall.landfallessentials.block.custom.PinkShonkBlock;
import world.landfall.landfallessentials.block.custom.SpookiestRockBlock;
import world.landfall.landfallessentials.item.custom.BlockItemWithLore;
import world.landfall.landfallessentials.item.custom.ConduitItem;
import world.landfall.landfallessentials.item.custom.ConduitType;
import world.landfall.landfallessentials.item.custom.CuddlyItem;
import world.landfall.landfallessentials.item.custom.NobleBloodBookItem;
import world.landfall.landfallessentials.registry.ModBlocks;
import world.landfall.landfallessentials.registry.ModItems;

public class RegisteredItems {

    /**
     * Every item holder this class registers, in the order the static initializers run; block
     * helpers add the block's item rather than the block. The list must stay declared above every
     * registering field, because static fields initialize top to bottom and an earlier register
     * call would find it still null.
     */
    public static final List<DeferredItem<Item>> ALL_ITEMS = new ArrayList<>();
    /**
     * Registers a plain item carrying the given lore lines through ModItems, records it in
     * ALL_ITEMS, and returns the holder so the field keeps a reference; calling it with no lore
     * strings passes an empty array.
     */
    private static DeferredItem<Item> register(String name, String... lore) {
        DeferredItem<Item> item = ModItems.registerItemWithLore(name, lore);
        ALL_ITEMS.add(item);
        return item;
    }
    /**
     * Same as register but builds the item properties from the given food so the item can be
     * eaten; the FoodProperties argument must already be initialized when this runs.
     */
    private static DeferredItem<Item> registerFood(String name, FoodProperties foodProperties, String... lore) {
        DeferredItem<Item> item = ModItems.registerItemWithLore(name, new Item.Properties().food(foodProperties), lore);
        ALL_ITEMS.add(item);
        return item;
    }
    /**
     * Registers a stone block with ModBlocks and a matching block item under the same name, and
     * lists the item, not the block; the raw cast lets the block item holder enter a list typed
     * for plain items.
     */
    private static DeferredBlock<Block> registerBlock(String name, MapColor mapColor, String... lore) {
        var block = ModBlocks.registerStoneBlock(name, mapColor);
        var blockItem = ModBlocks.registerBlockItem(name, block);
        ALL_ITEMS.add((DeferredItem) blockItem);
        return block;
    }
    private static DeferredBlock<AsphaltBlock> registerAsphaltBlock(String name, MapColor mapColor, String... lore) {
        // The AsphaltBlock is built inside a supplier so construction waits until the registry
        // asks for it; the properties start empty, then get 1.0 destroy time, 6.0 explosion
        // resistance and stone sounds.
        var block = ModBlocks.registerCustomStoneBlock(name, () -> new AsphaltBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(mapColor)
                        .strength(1.0f, 6.0f)
                        .sound(SoundType.STONE)
        ));
        var blockItem = ModBlocks.registerBlockItem(name, block);
        ALL_ITEMS.add((DeferredItem) blockItem);
        return block;
    }
    
    private static DeferredBlock<BlueShonkBlock> registerBlueShonkBlock(String name, MapColor mapColor, String... lore) {
        // Copies all of white wool's block properties, then overrides only the map color, and
        // turns off occlusion so neighboring faces are not culled against this block as they would
        // be against a full cube.
        var block = ModBlocks.registerCustomBlock(name, () -> new BlueShonkBlock(
                BlockBehaviour.Properties.ofFullCopy(Blocks.WHITE_WOOL)
                        .mapColor(mapColor)
                        .noOcclusion()
        ));
        
        // The item is a CuddlyItem registered under the block's name; block.get() sits inside the
        // supplier, so it resolves only when the item is created, by which point the block holder
        // must already be bound.
        var blockItem = ModItems.ITEMS.register(name, () -> new CuddlyItem(
                block.get(), 
                new Item.Properties()
        ));
        
        ALL_ITEMS.add((DeferredItem) blockItem);
        return block;
    }
    
    /**
     * Mirrors registerBlueShonkBlock step for step, differing only in the PinkShonkBlock class it
     * constructs.
     */
    private static DeferredBlock<PinkShonkBlock> registerPinkShonkBlock(String name, MapColor mapColor, String... lore) {
        var block = ModBlocks.registerCustomBlock(name, () -> new PinkShonkBlock(
                BlockBehaviour.Properties.ofFullCopy(Blocks.WHITE_WOOL)
                        .mapColor(mapColor)
                        .noOcclusion()
        ));
        
        var blockItem = ModItems.ITEMS.register(name, () -> new CuddlyItem(
                block.get(), 
                new Item.Properties()
        ));
        
        ALL_ITEMS.add((DeferredItem) blockItem);
        return block;
    }
    
    private static DeferredBlock<SpookiestRockBlock> registerSpookiestRockBlock(String name, MapColor mapColor, String... lore) {
        // Copies cobblestone's properties with the given map color, and unlike the plush helpers
        // passes the lore lines into a BlockItemWithLore, which the lambda captures.
        var block = ModBlocks.registerCustomStoneBlock(name, () -> new SpookiestRockBlock(
                BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLESTONE)
                        .mapColor(mapColor)
        ));
        
        var blockItem = ModItems.ITEMS.register(name, () -> new BlockItemWithLore(
                block.get(),
                new Item.Properties(),
                lore
        ));
        
        ALL_ITEMS.add((DeferredItem) blockItem);
        return block;
    }

    /**
     * Saturation restored is nutrition times modifier times two, so this gives 4 hunger points and
     * 4 * 0.6 * 2 = 4.8 saturation.
     */
    private static final FoodProperties COTSWOLD_FOOD = new FoodProperties.Builder()
            .nutrition(4)
            .saturationModifier(0.6f)
            .build();
    /**
     * Gives 6 nutrition and 6 * 0.8 * 2 = 9.6 saturation; alwaysEdible allows eating on a full
     * hunger bar, and fast shortens the eating time.
     */
    private static final FoodProperties ICE_SOUP_FOOD = new FoodProperties.Builder()
            .nutrition(6)
            .saturationModifier(0.8f)
            .usingConvertsTo(Items.BOWL) // Return bowl after eating
            .alwaysEdible()
            .fast()
            .build();
    
    /**
     * Zero nutrition, so eating only applies effects; each effect uses a supplier for a fresh
     * instance per meal and probability 1.0, so it is always applied. Durations are in ticks and
     * amplifiers count from zero: 3000 ticks at 20 per second is 150 seconds of Speed II, Haste
     * III and Glowing, all with particles hidden.
     */
    private static final FoodProperties REDSHIFT_FOOD = new FoodProperties.Builder()
            .nutrition(0)
            .saturationModifier(0.0f)
            .alwaysEdible()
            .fast()
            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3000, 1, false, false), 1.0f)
            .effect(() -> new MobEffectInstance(MobEffects.DIG_SPEED, 3000, 2, false, false), 1.0f)
            .effect(() -> new MobEffectInstance(MobEffects.GLOWING, 3000, 0, false, false), 1.0f)
            .build();
    
    /**
     * 600 ticks gives 30 seconds of Glowing and Speed I, while 120 ticks gives six seconds of
     * Nausea.
     */
    private static final FoodProperties GLOWSTICK_FOOD = new FoodProperties.Builder()
            .nutrition(0)
            .saturationModifier(0.0f)
            .alwaysEdible()
            .fast()
            .effect(() -> new MobEffectInstance(MobEffects.GLOWING, 600, 0, false, false), 1.0f)
            .effect(() -> new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false), 1.0f)
            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 0, false, false), 1.0f)
            .build();
    
    private static final FoodProperties GRIMROOT_FOOD = new FoodProperties.Builder()
            .nutrition(0)
            .saturationModifier(0.0f)
            .alwaysEdible()
            .fast()
            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 6000, 0, false, false), 1.0f)
            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 1, false, false), 1.0f)
            .build();
    
    /**
     * Regeneration I, Night Vision and Slow Falling for 3000 ticks each, the same 150 seconds as
     * REDSHIFT_FOOD.
     */
    private static final FoodProperties VERDANCYX_FOOD = new FoodProperties.Builder()
            .nutrition(0)
            .saturationModifier(0.0f)
            .alwaysEdible()
            .fast()
            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 3000, 0, false, false), 1.0f)
            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 3000, 0, false, false), 1.0f)
            .effect(() -> new MobEffectInstance(MobEffects.SLOW_FALLING, 3000, 0, false, false), 1.0f)
            .build();

    /**
     * Food items come after every FoodProperties constant above; moving one above its constant
     * would pass null, since static fields initialize in textual order. Lore strings begin with §
     * formatting codes that set the text color.
     */
    public static final DeferredItem<Item> COTSWOLD = registerFood("cotswold", COTSWOLD_FOOD,
            "§7A quaint item from the Cotswolds.");
    
    public static final DeferredItem<Item> VERDANCYX = registerFood("verdancyx", VERDANCYX_FOOD,
            "§aAn experimental biotonic, cultivated from ancient growth and stabilized through refined crystals.",
            "§2The paper shimmers with a faint emerald glow.");
    public static final DeferredItem<Item> REDSHIFT = registerFood("redshift", REDSHIFT_FOOD,
            "§cA refined stimulant synthesized from Redstone saturation and rare catalytic fusion.",
            "§4The vibrant red substance pulses with unstable energy.");
    public static final DeferredItem<Item> ICE_SOUP = registerFood("ice_soup", ICE_SOUP_FOOD,
            "§bSurprisingly refreshing, or just cold?");
    public static final DeferredItem<Item> GRIMROOT = registerFood("grimroot", GRIMROOT_FOOD,
            "§5An unholy amalgamation of fungi farmed from soil soaked in death.",
            "§dThe twisted roots emit a faint whisper when held.",
            "§5Those who consume it feel the earth's embrace, both protective and haunting.");
    /**
     * From here plain items go through register, so they join ALL_ITEMS in the order they appear.
     */
    public static final DeferredItem<Item> ASTOLFO_VOTIVE = register("astolfo_votive",
            "§dA small offering, full of hope.");
    public static final DeferredItem<Item> ENRICHED_REFINED_FUEL = register("enriched_refined_fuel",
            "§6A concentrated fuel source capable of superheating blaze burners.");
    
    public static final DeferredItem<Item> RAW_HYDROCARBONS = register("raw_hydrocarbons",
            "§8Crude and unrefined, but full of potential.");
    
    public static final DeferredItem<Item> DISTILLED_HYDROCARBONS = register("distilled_hydrocarbons",
            "§7Purified for maximum efficiency.");
    
    public static final DeferredItem<Item> GLOWSTICK = registerFood("glowstick", GLOWSTICK_FOOD,
            "§7A little marking on the side says §eDaemonWare Labs§7.",
            "§cAnother little marking says DO NOT CONSUME.",
            "§dUnfortunately, you're feeling a bit 'quirky' and 'cute'...");
    
    public static final DeferredItem<Item> RICKS_SCROLL = register("ricks_scroll",
            "§6Contains ancient, possibly dangerous, knowledge.");
    
    public static final DeferredItem<Item> LE_FISHE_AU_CHOCOLAT = register("le_fishe_au_chocolat",
            "§7A culinary... §oexperience§7.");
    
    public static final DeferredItem<Item> REFINED_FUEL = register("refined_fuel",
            "§7Standard grade fuel for everyday machinery.");
    
    public static final DeferredItem<Item> MALT = register("malt",
            "§7Finely processed grain ready for fermentation into ethanol.");
    
    public static final DeferredItem<Item> BLANK_ENCHANTED_BOOK = register("blank_enchanted_book",
            "§bAn empty book prepared to receive enchantments.");
    
    /**
     * Registered directly because it needs a NobleBloodBookItem rather than the lore item the
     * helper makes, so the static block that follows adds it to ALL_ITEMS by hand, keeping its
     * place between the blank book and the clump items.
     */
    public static final DeferredItem<Item> NOBLE_BLOOD_BOOK = ModItems.ITEMS.register("noble_blood_book",
            () -> new NobleBloodBookItem(
                new Item.Properties()
    ));
    static { ALL_ITEMS.add(NOBLE_BLOOD_BOOK); }
    
    /**
     * Eight extracted clumps come first, then the crushed forms of the same materials, with
     * ancient debris ending as shards; entries differ only in name and lore color.
     */
    public static final DeferredItem<Item> EXTRACTED_GOLD_CLUMP = register("extracted_gold_clump",
            "§8Unrefined §6gold§8 ore extract. Requires further processing.");
    
    public static final DeferredItem<Item> EXTRACTED_COPPER_CLUMP = register("extracted_copper_clump",
            "§8Unrefined §6copper§8 ore extract. Requires further processing.");
    
    public static final DeferredItem<Item> EXTRACTED_QUARTZ_CLUMP = register("extracted_quartz_clump",
            "§8Unrefined §fquartz§8 extract. Requires further processing.");
    
    public static final DeferredItem<Item> EXTRACTED_EMERALD_CLUMP = register("extracted_emerald_clump",
            "§8Unrefined §aemerald§8 extract. Requires further processing.");
    
    public static final DeferredItem<Item> EXTRACTED_DIAMOND_CLUMP = register("extracted_diamond_clump",
            "§8Unrefined §bdiamond§8 extract. Requires further processing.");
    
    public static final DeferredItem<Item> EXTRACTED_ZINC_CLUMP = register("extracted_zinc_clump",
            "§8Unrefined §7zinc§8 ore extract. Requires further processing.");
    
    public static final DeferredItem<Item> EXTRACTED_LAPIS_CLUMP = register("extracted_lapis_clump",
            "§8Unrefined §9lapis§8 extract. Requires further processing.");
    
    public static final DeferredItem<Item> EXTRACTED_ANCIENT_CLUMP = register("extracted_ancient_clump",
            "§8Unrefined §dancient debris§8 extract. Requires further processing.");
    
    public static final DeferredItem<Item> CRUSHED_GOLD_CLUMP = register("crushed_gold_clump",
            "§7Crushed §6gold§7 ore, ready for smelting.");
    
    public static final DeferredItem<Item> CRUSHED_COPPER_CLUMP = register("crushed_copper_clump",
            "§7Crushed §6copper§7 ore, ready for smelting.");
    
    public static final DeferredItem<Item> CRUSHED_QUARTZ_CLUMP = register("crushed_quartz_clump",
            "§7Crushed §fquartz§7, ready for smelting.");
    
    public static final DeferredItem<Item> CRUSHED_EMERALD_CLUMP = register("crushed_emerald_clump",
            "§7Crushed §aemerald§7 ore, ready for smelting.");
    
    public static final DeferredItem<Item> CRUSHED_DIAMOND_CLUMP = register("crushed_diamond_clump",
            "§7Crushed §bdiamond§7 ore, ready for smelting.");
    
    public static final DeferredItem<Item> CRUSHED_ZINC_CLUMP = register("crushed_zinc_clump",
            "§7Crushed §7zinc§7 ore, ready for smelting.");
    
    public static final DeferredItem<Item> CRUSHED_LAPIS_CLUMP = register("crushed_lapis_clump",
            "§7Crushed §9lapis§7 ore, ready for smelting.");
    
    public static final DeferredItem<Item> CRUSHED_ANCIENT_SHARDS = register("crushed_ancient_shards",
            "§dPulverized ancient debris fragments.");

    /**
     * Blocks come after all plain items, so their block items follow them in ALL_ITEMS.
     */
    public static final DeferredBlock<AsphaltBlock> ASPHALT = registerAsphaltBlock("asphalt",
            MapColor.COLOR_BLACK,
            "Smooth road surface material that enhances movement speed.");

    /**
     * The registry name shonk_blue is used for both the block and its CuddlyItem.
     */
    public static final DeferredBlock<BlueShonkBlock> BLUE_SHONK = registerBlueShonkBlock("shonk_blue",
            MapColor.COLOR_BLUE,
            "A cuddly blue shark plushie.", "Soft and squishy, perfect for decoration!");
    
    public static final DeferredBlock<PinkShonkBlock> PINK_SHONK = registerPinkShonkBlock("shonk_pink",
            MapColor.COLOR_PINK,
            "A cuddly pink shark plushie.", "Soft and squishy, perfect for decoration!");
    
    /**
     * Uses the generic stone map color; the three lore strings reach its BlockItemWithLore.
     */
    public static final DeferredBlock<SpookiestRockBlock> SPOOKIEST_ROCK = registerSpookiestRockBlock("spookiest_rock",
            MapColor.STONE,
            "Just an ordinary rock...", "...or is it?", "Very scary...");

    /**
     * Conduits use ConduitItem, which takes a ConduitType plus lore lines directly, so they bypass
     * the helpers and are listed later in the static block below.
     */
    public static final DeferredItem<Item> CONTINUUM_CONDUIT = ModItems.ITEMS.register("continuum_conduit",
            () -> new ConduitItem(
                    ConduitType.CONTINUUM,
                    new Item.Properties(),
                    "§7A relic said to anchor the self across time. Those who hold it feel their wounds knit not just by flesh, but by the memory of the body.",
                    "§6Passive: §eRegeneration I",
                    "§6Active: §eInstant Health I (60s Cooldown)",
                    "§6In-Character (GM Ticket): §eThe bearer may open a ticket to get partial flashbacks or full recollection of events witnessed by past characters provided ample canon justification. Can additionally be used to \"undo\" amnesia due to head trauma or related injuries."
            ));
    
    public static final DeferredItem<Item> DOMINION_CONDUIT = ModItems.ITEMS.register("dominion_conduit",
            () -> new ConduitItem(
                    ConduitType.DOMINION,
                    new Item.Properties(),
                    "§7Forged in the ashes of the old wars, the Dominion Conduit was said to be used by Lilarreich to assert early power millennia ago.",
                    "§6Passive: §eResistance I and Strength I",
                    "§6Active: §8None",
                    "§6In-Character (GM Ticket): §8None"
            ));
    
    public static final DeferredItem<Item> REVELATION_CONDUIT = ModItems.ITEMS.register("revelation_conduit",
            () -> new ConduitItem(
                    ConduitType.REVELATION,
                    new Item.Properties(),
                    "§7An eye that never closes. Revelation pierces veil and shadow alike.",
                    "§6Passive: §eNight Vision",
                    "§6Active: §8None",
                    "§6In-Character (GM Ticket): §eOn occasion, the bearer may \"see through\" illusions or uncover hidden writing provided IC justification. Useful for ARG elements or plot clues. Can be creatively extended to be a sort of \"seeing stone\" in a very limited capacity."
            ));
    
    public static final DeferredItem<Item> ENTROPY_CONDUIT = ModItems.ITEMS.register("entropy_conduit",
            () -> new ConduitItem(
                    ConduitType.ENTROPY,
                    new Item.Properties(),
                    "§7Entropy is not destruction, it is simply inevitability. Those who hold it move with uncanny rhythm, like systems unspooling in perfect chaos.",
                    "§6Passive: §eHaste I and Speed I",
                    "§6Active: §8None",
                    "§6In-Character (GM Ticket): §8None"
            ));
    
    public static final DeferredItem<Item> SILENCE_CONDUIT = ModItems.ITEMS.register("silence_conduit",
            () -> new ConduitItem(
                    ConduitType.SILENCE,
                    new Item.Properties(),
                    "§7The world turns loud with power, but silence is older. It does not shout, but it endures. Said to have once muted a battlefield and sealed a thousand secrets in its wake.",
                    "§6Passive: §8None",
                    "§6Active: §eInvisibility I (60s Cooldown)",
                    "§6In-Character (GM Ticket): §8None"
            ));

    static {
        // Added here, after all five are declared, so the conduits end up last in ALL_ITEMS,
        // behind the blocks' items.
        ALL_ITEMS.add(CONTINUUM_CONDUIT);
        ALL_ITEMS.add(DOMINION_CONDUIT);
        ALL_ITEMS.add(REVELATION_CONDUIT);
        ALL_ITEMS.add(ENTROPY_CONDUIT);
        ALL_ITEMS.add(SILENCE_CONDUIT);
    }

    /**
     * Has no body; calling it forces the class to initialize, which runs every static registration
     * above. Without a call to it or a first access to one of the fields, none of these entries
     * would be registered.
     */
    public static void init() {}
}
