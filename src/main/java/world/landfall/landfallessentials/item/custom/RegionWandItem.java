/*
 * Region-selection wand that keeps its mode and first corner in the stack's custom data component.
 * On the server, shift-right-clicking air with the main hand cycles the mode, shows it on the
 * action bar and plays a sound pitched by mode. Right-clicking a block with the main hand only
 * plays a click. Public static getters and setters read and write the tag for other code. Each
 * write copies the tag, edits the copy and stores a fresh CustomData, so other keys in the
 * component are kept.
 */
package world.landfall.landfallessentials.item.custom;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class RegionWandItem extends Item {

    /**
     * The declaration order of the constants is the cycle order used by next and the source of the
     * sound pitch.
     */
    public enum WandMode {
        NEW_CUBOID("New Cuboid", "Add cuboid to existing region", ChatFormatting.GREEN),
        NEW_REGION("New Region", "Create a new region", ChatFormatting.BLUE),
        COPY_PASTE("Copy/Paste", "Copy and paste region properties", ChatFormatting.LIGHT_PURPLE),
        DELETE("Delete", "Delete cuboids and regions", ChatFormatting.RED);

        private final String displayName;
        private final String description;
        private final ChatFormatting color;

        WandMode(String displayName, String description, ChatFormatting color) {
            this.displayName = displayName;
            this.description = description;
            this.color = color;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }

        public ChatFormatting getColor() {
            return color;
        }

        /**
         * Wraps after the last constant: DELETE has ordinal 3, and (3 + 1) % 4 = 0 gives
         * NEW_CUBOID.
         */
        public WandMode next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Properties are fixed here: stacks of one that survive fire and lava.
     */
    public RegionWandItem() {
        super(new Item.Properties().stacksTo(1).fireResistant());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client returns SUCCESS without acting so the hand swings. The server does the real
        // work.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        Player player = context.getPlayer();
        // The context's player can be null, and then nothing happens.
        if (player == null) {
            return InteractionResult.PASS;
        }

        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();

        // Offhand block clicks still return SUCCESS but do nothing.
        if (context.getHand() == InteractionHand.MAIN_HAND) {
            handleRightClickBlock(player, stack, pos, level);
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Offhand and client calls report success without changing anything.
        if (level.isClientSide() || hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.success(player.getItemInHand(hand));
        }

        ItemStack stack = player.getItemInHand(hand);

        // A plain right-click in air changes nothing but still reports success.
        if (player.isShiftKeyDown()) {
            // Shift + right-click air = cycle mode
            cycleMode(stack, player, level);
        }

        return InteractionResultHolder.success(stack);
    }

    private void handleRightClickBlock(Player player, ItemStack stack, BlockPos pos, Level level) {
        // A null player argument on the server sends the sound to every nearby player, including
        // the user, at volume 0.3.
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.3f, 1.0f);
    }

    private void cycleMode(ItemStack stack, Player player, Level level) {
        WandMode currentMode = getMode(stack);
        WandMode newMode = currentMode.next();
        setMode(stack, newMode);

        // The true argument shows the message on the action bar instead of in chat.
        player.displayClientMessage(
                Component.literal("◆ Wand Mode: ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(newMode.getDisplayName())
                                .withStyle(newMode.getColor()))
                        .append(Component.literal(" - " + newMode.getDescription())
                                .withStyle(ChatFormatting.GRAY)),
                true
        );

        // Pitch rises with ordinal: NEW_CUBOID 0.8, NEW_REGION 1.0, COPY_PASTE 1.2 and DELETE 1.4.
        level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.5f, 0.8f + (newMode.ordinal() * 0.2f));
    }

    public static WandMode getMode(ItemStack stack) {
        // A missing component reads as an empty tag. Reading from a copy means this getter never
        // changes the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Defaults to NEW_REGION, so the first cycle on a fresh wand moves to COPY_PASTE.
        if (!tag.contains("WandMode")) {
            return WandMode.NEW_REGION;
        }
        try {
            // valueOf matches exact constant names as written by setMode. Any other string falls
            // back to NEW_REGION instead of throwing.
            return WandMode.valueOf(tag.getString("WandMode"));
        } catch (IllegalArgumentException e) {
            return WandMode.NEW_REGION;
        }
    }

    public static void setMode(ItemStack stack, WandMode mode) {
        // Only the WandMode key is overwritten, and every other custom-data key is carried over.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString("WandMode", mode.name());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static BlockPos getCorner1(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Returns null when no corner is stored, so callers must check before use.
        if (!tag.contains("Corner1")) return null;

        CompoundTag corner = tag.getCompound("Corner1");
        // Any X, Y or Z entry missing from the nested compound reads as 0.
        return new BlockPos(corner.getInt("X"), corner.getInt("Y"), corner.getInt("Z"));
    }

    public static void setCorner1(ItemStack stack, BlockPos pos) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Passing null removes the corner, the same as clearSelection.
        if (pos == null) {
            tag.remove("Corner1");
        } else {
            CompoundTag corner = new CompoundTag();
            corner.putInt("X", pos.getX());
            corner.putInt("Y", pos.getY());
            corner.putInt("Z", pos.getZ());
            tag.put("Corner1", corner);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void clearSelection(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.remove("Corner1");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void appendHoverText(ItemStack stack, @Nullable Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);

        // The mode and corner are re-read from the stack every time the tooltip is built.
        WandMode mode = getMode(stack);
        tooltip.add(Component.literal("Mode: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(mode.getDisplayName()).withStyle(mode.getColor())));
        tooltip.add(Component.literal(mode.getDescription()).withStyle(ChatFormatting.DARK_GRAY));

        BlockPos corner1 = getCorner1(stack);
        if (corner1 != null) {
            tooltip.add(Component.literal("Selection: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(String.format("%d, %d, %d", corner1.getX(), corner1.getY(), corner1.getZ()))
                            .withStyle(ChatFormatting.YELLOW)));
        }

        // An empty line separates the wand's current state from the fixed help text.
        tooltip.add(Component.empty());
        tooltip.add(Component.literal("Left-click block: Set first corner").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Right-click block: Set second corner").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Shift + Right-click air: Change mode").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Copy/Paste mode: Click regions to copy/paste").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Delete mode: Left-click cuboid, Shift+Left-click region").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Always drawn with the enchantment glint, whatever the stack holds.
        return true;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        // Reports false for every stack.
        return false;
    }
}
