package world.landfall.landfallessentials.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;

/**
 * A crafting menu that is not tied to a physical crafting table block.
 * <p>
 * It stays valid as long as the player is alive, so moving away from any
 * block does not close the menu.
 * </p>
 */
public class VirtualCraftingMenu extends CraftingMenu {

    /**
     * Constructs a new virtual crafting menu.
     *
     * @param containerId The unique ID for this menu instance.
     * @param playerInv The player's inventory.
     * @param access The level access passed on to the crafting menu.
     */
    public VirtualCraftingMenu(int containerId, Inventory playerInv, ContainerLevelAccess access) {
        // The access is only forwarded to CraftingMenu. Validity below never consults it.
        super(containerId, playerInv, access);
    }

    /**
     * Overrides the standard validity check.
     * <p>
     * The virtual menu is not bound to a block, so it is considered valid
     * as long as the player is alive.
     * </p>
     *
     * @param player The player attempting to use the menu.
     * @return {@code true} if the player is alive.
     */
    @Override
    public boolean stillValid(Player player) {
        // There is no distance or block check, so the menu stays open until the player dies or
        // closes it.
        return player.isAlive();
    }

}
