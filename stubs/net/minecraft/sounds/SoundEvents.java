// Stand-in for Minecraft's SoundEvents: only the sounds this mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * Events here are never registered and the holders are direct values, unlike Minecraft, whose
 * sound events are registry entries.
 */
public final class SoundEvents {
    private SoundEvents() {}

    private static SoundEvent of(String id) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id)); }

    public static final Holder<SoundEvent> AMBIENT_CAVE = Holder.direct(of("ambient.cave"));
    public static final Holder<SoundEvent> TRIDENT_THROW = Holder.direct(of("item.trident.throw"));
    public static final SoundEvent ANVIL_BREAK = of("block.anvil.break");
    public static final SoundEvent ANVIL_DESTROY = of("block.anvil.destroy");
    public static final SoundEvent ANVIL_LAND = of("block.anvil.land");
    public static final SoundEvent BOOK_PAGE_TURN = of("item.book.page_turn");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = of("block.enchantment_table.use");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent PLAYER_ATTACK_STRONG = of("entity.player.attack.strong");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = of("block.stone_button.click_on");
}
