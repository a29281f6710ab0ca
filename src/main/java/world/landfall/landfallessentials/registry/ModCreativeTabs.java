package world.landfall.landfallessentials.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import world.landfall.landfallessentials.content.RegisteredItems;

/**
 * LANDFALL_TAB exists only after CREATIVE_MODE_TABS is registered on the mod event bus.
 */
public class ModCreativeTabs {
    // Creative tab registry - manages our creative mode tab
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = 
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "landfallessentials");

    // The main Landfall Essentials creative tab
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> LANDFALL_TAB = CREATIVE_MODE_TABS.register("landfall_tab",
            () -> CreativeModeTab.builder()
                    // Set the display name using translatable component
                    .title(Component.translatable("itemGroup.landfallessentials.landfall_tab"))

                    // Position this tab before the Combat tab in creative menu
                    .withTabsBefore(CreativeModeTabs.COMBAT)

                    // Set the tab icon to Cotswold item stack
                    .icon(() -> new ItemStack(RegisteredItems.COTSWOLD.get()))

                    // Define what items appear in this tab
                    .displayItems((displayParameters, output) -> {
                        // Add all items from RegisteredItems
                        RegisteredItems.ALL_ITEMS.forEach(item -> output.accept(item.get()));
                        
                        // Add tools from ModItems (not included in RegisteredItems)
                        output.accept(ModItems.REGION_WAND.get());
                        // These ModItems entries are listed by hand, so a new ModItems item
                        // appears in the tab only if added here. The tab output rejects the same
                        // stack twice, so nothing may appear both in ALL_ITEMS and in this list.
                        output.accept(ModItems.SNOWBREAKER.get());
                        output.accept(ModItems.SNOWBREAKER_NEW.get());
                        output.accept(ModItems.BUCKET_OF_SLAG.get());
                    })
                    .build());
}
