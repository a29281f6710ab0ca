/*
 * Block item that adds a fixed set of plain-text lines to its hover tooltip. The constructors turn
 * the given strings into literal chat components once, and appendHoverText appends them after
 * whatever the parent block item has already added.
 */
package world.landfall.landfallessentials.item.custom;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * A BlockItem with lore/tooltip support.
 */
public class BlockItemWithLore extends BlockItem {
    /**
     * Built once at construction and shared by every stack of this item, in the same order as the
     * input strings.
     */
    private final List<Component> lore;

    public BlockItemWithLore(Block block, Item.Properties properties, List<String> loreLines) {
        super(block, properties);
        // Each string becomes a literal component, so it is shown as given rather than looked up
        // as a translation key.
        this.lore = loreLines.stream()
                .map(Component::literal)
                .collect(Collectors.toList());
    }

    public BlockItemWithLore(Block block, Item.Properties properties, String... loreLines) {
        this(block, properties, Arrays.asList(loreLines));
    }

    @Override
    public void appendHoverText(ItemStack pStack, @Nullable Item.TooltipContext pContext,
                               List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        super.appendHoverText(pStack, pContext, pTooltipComponents, pIsAdvanced);
        // An empty lore list adds nothing, and the parent's lines always come first.
        if (lore != null && !lore.isEmpty()) {
            pTooltipComponents.addAll(lore);
        }
    }
}
