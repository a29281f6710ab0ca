package world.landfall.landfallessentials.registry;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import world.landfall.landfallessentials.item.custom.BucketOfSlagItem;
import world.landfall.landfallessentials.item.custom.ItemWithLore;
import world.landfall.landfallessentials.item.custom.RegionWandItem;
import world.landfall.landfallessentials.item.custom.SnowbreakerItem;

/**
 * ITEMS is declared before the item fields that use it. Static fields initialise in order, so
 * moving it below them would leave it null during their registration.
 */
public class ModItems {
    // Central item registry - stores all registered items
    public static final DeferredRegister.Items ITEMS = 
            DeferredRegister.createItems("landfallessentials");

    /**
     * Register a simple item with default properties.
     * This is the most common case for basic items.
     * 
     * @param name The item name (will be used in registry)
     * @return DeferredItem reference
     * 
     * Example:
     *   ModItems.registerSimpleItem("rawspace")
     */
    public static DeferredItem<Item> registerSimpleItem(String name) {
        // A new Properties is made for each call, so items never share one instance.
        return ITEMS.registerSimpleItem(name, new Item.Properties());
    }

    /**
     * Register an item with custom properties.
     * Use this for items that need custom behavior like stacking limits, food properties, etc.
     * 
     * @param name The item name
     * @param properties Custom item properties
     * @return DeferredItem reference
     * 
     * Example:
     *   ModItems.registerItem("stackable_item", 
     *       new Item.Properties().stacksTo(64))
     */
    public static DeferredItem<Item> registerItem(String name, Item.Properties properties) {
        return ITEMS.registerSimpleItem(name, properties);
    }

    /**
     * Register a food item with simple nutrition properties.
     * Automatically creates FoodProperties with the given values.
     * 
     * @param name The item name
     * @param nutrition Hunger points restored
     * @param saturation Saturation modifier
     * @return DeferredItem reference
     * 
     * Example:
     *   ModItems.registerFoodItem("apple", 4, 0.3f)
     */
    public static DeferredItem<Item> registerFoodItem(String name, int nutrition, float saturation) {
        // FoodProperties is built at call time, not in a supplier. Nutrition is counted in
        // half-shanks, and vanilla derives saturation as nutrition × modifier × 2. For example,
        // (4, 0.3f) restores two shanks with 2.4 saturation.
        return ITEMS.registerSimpleItem(name,
                new Item.Properties().food(new net.minecraft.world.food.FoodProperties.Builder()
                        .nutrition(nutrition)
                        .saturationModifier(saturation)
                        .build()));
    }

    /**
     * Register a food item with full FoodProperties control.
     * Use this for complex food with effects, always-edible, fast-eat, etc.
     * 
     * @param name The item name
     * @param foodProperties Complete FoodProperties configuration
     * @return DeferredItem reference
     * 
     * Example:
     *   var props = new FoodProperties.Builder()
     *       .nutrition(8).saturationModifier(0.8f)
     *       .alwaysEdible().fast().build();
     *   ModItems.registerFoodItem("special_food", props)
     */
    public static DeferredItem<Item> registerFoodItem(String name, 
                                                     net.minecraft.world.food.FoodProperties foodProperties) {
        return ITEMS.registerSimpleItem(name,
                new Item.Properties().food(foodProperties));
    }

    /**
     * Register a tool item with durability.
     * Creates an item with durability but doesn't assign tool types (weapon, pickaxe, etc).
     * For full tool behavior, you'll need to create a custom Item class.
     * 
     * @param name The item name
     * @param durability Number of uses before breaking
     * @return DeferredItem reference
     * 
     * Example:
     *   ModItems.registerToolItem("basic_tool", 250)
     */
    public static DeferredItem<Item> registerToolItem(String name, int durability) {
        // durability() also sets maximum stack size to 1, so these items never stack.
        return ITEMS.registerSimpleItem(name,
                new Item.Properties().durability(durability));
    }

    /**
     * Register a simple item with lore text displayed in tooltips.
     * Automatically creates an ItemWithLore instance with the given properties.
     * 
     * @param name The item name
     * @param loreLines Varargs of lore text lines to display when hovering
     * @return DeferredItem reference
     * 
     * Example:
     *   ModItems.registerItemWithLore("custom_snowbrush",
     *       "If you brush something with this, you might find some snow!",
     *       "You gotta clean up, right?.",
     *       "I don't like to fail my parents!!")
     */
    public static DeferredItem<Item> registerItemWithLore(String name, String... loreLines) {
        // The lore lines are captured by the supplier and handed to ItemWithLore when registration
        // runs.
        return ITEMS.register(name, () -> new ItemWithLore(new Item.Properties(), loreLines));
    }

    /**
     * Register an item with custom properties and lore text.
     * Use this when you need both custom properties and lore.
     * 
     * @param name The item name
     * @param properties Custom item properties
     * @param loreLines Varargs of lore text lines to display when hovering
     * @return DeferredItem reference
     * 
     * Example:
     *   ModItems.registerItemWithLore("stackable_snowbrush",
     *       new Item.Properties().stacksTo(64),
     *       "If you brush something with this, you might find some snow!",
     *       "You gotta clean up, right?.",
     *       "I don't like to fail my parents!!")
     */
    public static DeferredItem<Item> registerItemWithLore(String name, Item.Properties properties, String... loreLines) {
        // The caller's Properties object is used directly, not a fresh one.
        return ITEMS.register(name, () -> new ItemWithLore(properties, loreLines));
    }

    /**
     * Register a simple item with lore text (from list).
     * Alternative to varargs version for programmatic lore generation.
     * 
     * @param name The item name
     * @param loreLines List of lore text lines to display when hovering
     * @return DeferredItem reference
     * 
     * Example:
     *   List<String> lore = new ArrayList<>();
     *   lore.add("Line 1");
     *   lore.add("Line 2");
     *   ModItems.registerItemWithLore("dynamic_item", lore)
     */
    public static DeferredItem<Item> registerItemWithLore(String name, java.util.List<String> loreLines) {
        // The list is captured as given and read when the supplier runs at registration.
        return ITEMS.register(name, () -> new ItemWithLore(new Item.Properties(), loreLines));
    }

    /**
     * Register an item with custom properties and lore text (from list).
     * Alternative to varargs version for programmatic lore generation with custom properties.
     * 
     * @param name The item name
     * @param properties Custom item properties
     * @param loreLines List of lore text lines to display when hovering
     * @return DeferredItem reference
     * 
     * Example:
     *   List<String> lore = new ArrayList<>();
     *   lore.add("Line 1");
     *   lore.add("Line 2");
     *   ModItems.registerItemWithLore("dynamic_item", new Item.Properties().stacksTo(16), lore)
     */
    public static DeferredItem<Item> registerItemWithLore(String name, Item.Properties properties, java.util.List<String> loreLines) {
        return ITEMS.register(name, () -> new ItemWithLore(properties, loreLines));
    }


    // ========== Custom Tools & Items ==========

    /**
     * Region Wand - Select and manage regions interactively.
     */
    public static final DeferredItem<Item> REGION_WAND = ITEMS.register("region_wand",
            () -> new RegionWandItem());

    /**
     * Snowbreaker - Example tool with lore text.
     * Demonstrates using ItemWithLore for items that need custom descriptions.
     */
    public static final DeferredItem<Item> SNOWBREAKER = registerItemWithLore("snowbreaker",
            "A cute plastic snowbreaker you can pinch between your fingers! What a throwback!!");

    /**
     * Snowbreaker (new version) - Example of using a custom item class.
     */
    public static final DeferredItem<Item> SNOWBREAKER_NEW = ITEMS.register("snowbreaker_new",
            () -> new SnowbreakerItem());

    /**
     * Like the other tools in this section, this is absent from RegisteredItems and is added to
     * the creative tab by hand.
     */
    public static final DeferredItem<Item> BUCKET_OF_SLAG = ITEMS.register("bucket_of_slag",
            () -> new BucketOfSlagItem());
}
