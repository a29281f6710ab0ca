/*
 * Draws the snowbreaker item from a baked entity model layer with its own texture. The model is
 * baked on first render and kept; each call pushes a pose, centres the model, adds a slow spin
 * when the item lies on the ground, renders, then pops the pose.
 */
package world.landfall.landfallessentials.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import world.landfall.landfallessentials.client.model.ModModelRegistry;

public class SnowbreakerItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation SNOWBREAKER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "landfallessentials",
            "textures/item/snowbreaker_3d.png"
    );

    private ModelPart hammerModel;

    public SnowbreakerItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
              Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack itemStack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {

        // Baked once, then reused for every later render of any stack.
        if (this.hammerModel == null) {
            this.hammerModel = Minecraft.getInstance().getEntityModels().bakeLayer(ModModelRegistry.SNOWBREAKER);
        }

        poseStack.pushPose();

        // Position based on display context
        switch (displayContext) {
            case GROUND:
                // For dropped item - add rotation like vanilla items
                poseStack.translate(0.5f, 0.25f, 0.5f); // Center the model

                // Add rotation animation like vanilla dropped items
                Minecraft mc = Minecraft.getInstance();
                // Without a loaded level there is no game time, so the ground item is drawn
                // without spinning.
                if (mc.level != null) {
                    long gameTime = mc.level.getGameTime();
                    float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
                    // Ticks divided by 20 give seconds, which are used as radians and turned into
                    // degrees: one radian a second, about 57.3°. At game time 40 with no partial
                    // tick, the angle is about 114.6°.
                    float rotation = ((gameTime + partialTick) / 20.0f) * (180f / (float) Math.PI); // Convert to degrees
                    poseStack.mulPose(Axis.YP.rotationDegrees(-rotation));
                }
                break;

            default:
                // For other contexts (inventory, held, etc.) - center on x/z only
                poseStack.translate(0.5f, 0.0f, 0.5f);
                break;
        }

        // Render the model with the snowbreaker texture
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(SNOWBREAKER_TEXTURE));
        this.hammerModel.render(poseStack, vertexConsumer, packedLight, packedOverlay);

        // Popping undoes the translate and spin, so they don't carry into whatever renders next.
        poseStack.popPose();
    }
}
