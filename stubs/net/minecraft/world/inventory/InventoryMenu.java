// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        containers.add(inventory);
    }

    /** Resends the slots to the client; the host has nothing to resend. */
    public void sendAllDataToRemote() {}

    @Override public boolean stillValid(Player player) { return true; }
}
