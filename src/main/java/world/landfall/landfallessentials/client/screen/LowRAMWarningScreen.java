/*
 * Shows a full-screen warning when the JVM's maximum heap is below a fixed 8 GB threshold, and
 * holds the player there until they pick a button. The static shouldShowWarning decides whether to
 * open it. The constructor records the heap size for display. init places two buttons: one returns
 * to the screen passed in, the other stops the client. render paints backdrop, buttons and text in
 * that order. mouseClicked opens the guide link when its text is hit, and it rebuilds the link's
 * box from the same font width and screen size that render uses.
 */
package world.landfall.landfallessentials.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warning screen displayed when the player has less than 8 GB of allocated RAM
 */
public class LowRAMWarningScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(LowRAMWarningScreen.class);

    private final Screen previousScreen;
    /**
     * Heap ceiling in gibibytes with its fraction kept, used only for display; shouldShowWarning
     * recomputes the size with whole-number division instead.
     */
    private final double totalMemoryGB;
    /**
     * Whole-gibibyte threshold shared by the warning test and the recommendation line, so changing
     * it moves both.
     */
    private static final long RECOMMENDED_RAM_GB = 8;

    public LowRAMWarningScreen(Screen previousScreen) {
        super(Component.literal("Low RAM Warning"));
        this.previousScreen = previousScreen;
        // maxMemory is the most heap the JVM will try to use, not the machine's physical RAM.
        long maxMemoryBytes = Runtime.getRuntime().maxMemory();
        // Dividing by 1024.0 cubed keeps the fraction, for example 6442450944 bytes gives 6.0.
        this.totalMemoryGB = maxMemoryBytes / (1024.0 * 1024.0 * 1024.0);
        LOGGER.info("LowRAMWarningScreen created - Detected {} GB allocated RAM", String.format("%.1f", totalMemoryGB));
    }

    @Override
    protected void init() {
        super.init();

        // Both buttons share one row 60 pixels below centre: the left spans centre-155 to
        // centre-5, the right centre+5 to centre+155, leaving a 10-pixel gap.
        int buttonY = this.height / 2 + 60;

        // Continue Anyway button
        this.addRenderableWidget(Button.builder(
                Component.literal("Continue Anyway").withStyle(ChatFormatting.YELLOW),
                button -> Minecraft.getInstance().setScreen(previousScreen))
                .pos(this.width / 2 - 155, buttonY)
                .size(150, 20)
                .build());

        // Exit Game button
        this.addRenderableWidget(Button.builder(
                Component.literal("Exit Game").withStyle(ChatFormatting.RED),
                button -> Minecraft.getInstance().stop())
                .pos(this.width / 2 + 5, buttonY)
                .size(150, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters. Background, overlay and border go first, then the widgets, then the
        // text, so the labels paint over everything beneath them. super.render is not called: it
        // would draw the background again over the overlay and border.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // Dark overlay
        guiGraphics.fill(0, 0, this.width, this.height, 0xCC000000);

        // Red warning border
        int borderWidth = 3;
        guiGraphics.fill(0, 0, this.width, borderWidth, 0xFF800000); // Top
        guiGraphics.fill(0, this.height - borderWidth, this.width, this.height, 0xFF800000); // Bottom
        guiGraphics.fill(0, 0, borderWidth, this.height, 0xFF800000); // Left
        guiGraphics.fill(this.width - borderWidth, 0, this.width, this.height, 0xFF800000); // Right

        int centerX = this.width / 2;
        // Text lines are offset from this anchor 60 above centre, so the last bullet at +100 sits
        // 40 below centre, above the button row at +60.
        int startY = this.height / 2 - 60;

        // Widgets are drawn by hand because super.render is skipped; without this loop the buttons
        // would still react but stay invisible.
        for (Renderable renderable : this.renderables) {
            renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Warning title
        guiGraphics.drawCenteredString(this.font,
            Component.literal("⚠ LOW RAM WARNING ⚠").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
            centerX, startY, 0xFFFFFF);

        // RAM info
        String ramString = String.format("Your system has only %.1f GB of allocated RAM", totalMemoryGB);
        // One decimal place rounds, so a heap of 7.96 GiB reads as 8.0 while shouldShowWarning
        // still counts it as 7 and opens the screen.
        guiGraphics.drawCenteredString(this.font,
            Component.literal(ramString).withStyle(ChatFormatting.YELLOW),
            centerX, startY + 20, 0xFFFFFF);

        // Recommendation
        String recommendText = "This modpack requires at least " + RECOMMENDED_RAM_GB + " GB for optimal performance";
        guiGraphics.drawCenteredString(this.font,
            Component.literal(recommendText).withStyle(ChatFormatting.WHITE),
            centerX, startY + 35, 0xFFFFFF);

        // Consequences
        guiGraphics.drawCenteredString(this.font,
            Component.literal("You may experience:").withStyle(ChatFormatting.GRAY),
            centerX, startY + 55, 0xFFFFFF);
        guiGraphics.drawCenteredString(this.font,
            Component.literal("• Frequent crashes and freezes").withStyle(ChatFormatting.RED),
            centerX, startY + 70, 0xFFFFFF);
        guiGraphics.drawCenteredString(this.font,
            Component.literal("• Very long loading times").withStyle(ChatFormatting.RED),
            centerX, startY + 85, 0xFFFFFF);
        guiGraphics.drawCenteredString(this.font,
            Component.literal("• Poor performance and low FPS").withStyle(ChatFormatting.RED),
            centerX, startY + 100, 0xFFFFFF);

        // Guide URL
        guiGraphics.drawCenteredString(this.font,
            Component.literal("To allocate more RAM, follow our guide:").withStyle(ChatFormatting.GRAY),
            centerX, this.height - 45, 0xFFFFFF);

        // Clickable URL
        String url = "https://wiki.modpack.example/guides/changing-allocated-ram-in-modrinth-launcher";
        Component urlComponent = Component.literal(url).withStyle(ChatFormatting.AQUA, ChatFormatting.UNDERLINE);
        int urlWidth = this.font.width(urlComponent);
        int urlX = centerX - urlWidth / 2;
        int urlY = this.height - 30;

        guiGraphics.drawString(this.font, urlComponent, urlX, urlY, 0xFFFFFF);

        // The hover box is the text width wide and 10 pixels tall from urlY, both edges inclusive;
        // mouseClicked tests the same box.
        if (mouseX >= urlX && mouseX <= urlX + urlWidth &&
            mouseY >= urlY && mouseY <= urlY + 10) {
            guiGraphics.renderTooltip(this.font,
                Component.literal("Click to open in browser"), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Check if URL was clicked
        String url = "https://wiki.modpack.example/guides/changing-allocated-ram-in-modrinth-launcher";
        Component urlComponent = Component.literal(url).withStyle(ChatFormatting.AQUA, ChatFormatting.UNDERLINE);
        int urlWidth = this.font.width(urlComponent);
        // Same geometry as in render, centre minus half the styled width and 30 above the bottom;
        // if either copy changes, hover and click drift apart.
        int urlX = this.width / 2 - urlWidth / 2;
        int urlY = this.height - 30;

        // The link test runs before super.mouseClicked, so a click inside its box is consumed and
        // never reaches the buttons.
        if (mouseX >= urlX && mouseX <= urlX + urlWidth &&
            mouseY >= urlY && mouseY <= urlY + 10) {
            Util.getPlatform().openUri(url);
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * With Escape disabled, the two buttons are the only ways off this screen.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        // Don't allow closing with ESC - user must make a choice
        return false;
    }

    /**
     * Checks if the player has less than 8 GB of allocated RAM
     * @return true if warning should be shown
     */
    public static boolean shouldShowWarning() {
        long maxMemoryBytes = Runtime.getRuntime().maxMemory();
        // Whole-number division floors the size: 7.9 GiB becomes 7 and shows the warning, while
        // exactly 8 GiB gives 8 and does not.
        long maxMemoryGB = maxMemoryBytes / (1024 * 1024 * 1024);
        return maxMemoryGB < RECOMMENDED_RAM_GB;
    }
}
