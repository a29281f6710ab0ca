/*
 * Plain item that adds fixed plain-text lore lines to its tooltip. The pattern matches the block
 * item variant, and ConduitItem builds on it. The lines are converted once in the constructor and
 * appended after the parent's tooltip lines.
 */
package world.landfall.landfallessentials.item.custom;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * A basic Item subclass with lore/tooltip support.
 */
public class ItemWithLore extends Item {
    private final List<Component> lore;

    public ItemWithLore(Item.Properties properties, List<String> loreLines) {
        super(properties);
        // Strings become literal components, so the text is shown as written and not translated.
        // Every stack shares the same list.
        this.lore = loreLines.stream()
                .map(Component::literal)
                .collect(Collectors.toList());
    }

    public ItemWithLore(Item.Properties properties, String... loreLines) {
        this(properties, Arrays.asList(loreLines));
    }

    @Override
    public void appendHoverText(ItemStack pStack, @Nullable Item.TooltipContext pContext,
                               List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        super.appendHoverText(pStack, pContext, pTooltipComponents, pIsAdvanced);
        // With no lore lines, the tooltip is left as the parent built it.
        if (lore != null && !lore.isEmpty()) {
            pTooltipComponents.addAll(lore);
        }
    }
}
