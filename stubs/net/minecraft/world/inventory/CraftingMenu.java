// Stand-in for Minecraft's CraftingMenu: a 3x3 grid that is valid near its block.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class CraftingMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(containerId);
        this.access = access;
        containers.add(new SimpleContainer(9));
        containers.add(playerInventory);
    }

    @Override
    public boolean stillValid(Player player) {
        // Distance only; Minecraft also requires a crafting table still there.
        return stillValid(access, player);
    }
}
