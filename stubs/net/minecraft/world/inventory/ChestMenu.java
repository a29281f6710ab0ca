// Stand-in for Minecraft's ChestMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId);
        containers.add(container);
        containers.add(playerInventory);
    }

    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(containerId, playerInventory, container, 3);
    }

    /**
     * Minecraft instead asks the container, which for chest blocks checks distance.
     */
    @Override public boolean stillValid(Player player) { return player.isAlive(); }
}
