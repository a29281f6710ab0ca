package world.landfall.landfallessentials.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.client.screen.LowRAMWarningScreen;

/**
 * Handles client-side startup warnings and notifications.
 * Shows a RAM warning on the title screen when too little memory is allocated.
 */
@OnlyIn(Dist.CLIENT)
public class ClientStartupHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientStartupHandler.class);
    /**
     * Static, so the flag outlives handler instances. It is set only when the warning is shown, so
     * a passing check runs again each time the title screen opens.
     */
    private static boolean hasShownWarning = false;
    
    @SubscribeEvent
    public void onScreenOpen(ScreenEvent.Opening event) {
        // Only check once per game session, when title screen opens
        if (!hasShownWarning && event.getScreen() instanceof TitleScreen) {
            // Check RAM right before showing the screen for accurate detection
            long maxMemoryBytes = Runtime.getRuntime().maxMemory();
            // For example, 4294967296 bytes / 1024³ = 4.0 GB.
            double maxMemoryGB = maxMemoryBytes / (1024.0 * 1024.0 * 1024.0);
            
            LOGGER.info("Checking RAM on title screen open: {} GB allocated", 
                String.format("%.1f", maxMemoryGB));
            
            if (LowRAMWarningScreen.shouldShowWarning()) {
                LOGGER.info("Showing RAM warning screen - insufficient memory detected");
                // Set before the new title screen opens, so that screen passes straight through
                // and cannot loop back to the warning.
                hasShownWarning = true;
                event.setCanceled(true); // Cancel the original title screen
                
                // Show our warning screen, with a new title screen behind it
                Minecraft.getInstance().execute(() -> {
                    Minecraft.getInstance().setScreen(new LowRAMWarningScreen(new TitleScreen()));
                });
            } else {
                LOGGER.info("RAM check passed - {} GB is sufficient", 
                    String.format("%.1f", maxMemoryGB));
            }
        }
    }
}
