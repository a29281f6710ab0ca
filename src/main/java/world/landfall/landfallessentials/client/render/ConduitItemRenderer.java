package world.landfall.landfallessentials.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import world.landfall.landfallessentials.client.model.ModModelRegistry;
import world.landfall.landfallessentials.item.custom.ConduitItem;
import world.landfall.landfallessentials.item.custom.ConduitType;

/**
 * Draws conduit items as a translucent stone-tinted model, plus a glint pass outside the GUI.
 */
public class ConduitItemRenderer extends BlockEntityWithoutLevelRenderer {

    private ModelPart conduitModel;

    public ConduitItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
              Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack itemStack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Other items draw nothing.
        if (!(itemStack.getItem() instanceof ConduitItem conduitItem)) {
            return;
        }

        // The model is baked on the first render and reused after that.
        if (this.conduitModel == null) {
            this.conduitModel = Minecraft.getInstance().getEntityModels().bakeLayer(ModModelRegistry.CONDUIT);
        }

        ConduitType type = conduitItem.getConduitType();
        Color stoneColor = type.getStoneColor();
        Color glintColor = type.getGlintColor();

        // Every transform below must stay between this push and the pop at the end, or it leaks
        // into later renders.
        poseStack.pushPose();

        // Different positioning based on display context
        switch (displayContext) {
            case GUI:
                // Center and scale for inventory GUI
                poseStack.scale(0.625f, 0.625f, 0.625f);
                poseStack.mulPose(Axis.XP.rotationDegrees(30f)); // Tilt forward
                poseStack.mulPose(Axis.YP.rotationDegrees(225f)); // Rotate for visibility
                break;

            case GROUND:
                // Position for dropped item entity - smaller and elevated above ground
                poseStack.scale(0.25f, 0.25f, 0.25f);
                // This translate comes after the scale, so it is in scaled units: 3 × 0.25 = 0.75
                // blocks.
                poseStack.translate(0f, 3f, 0f); // Elevate to hover above ground
                break;

            case FIXED:
                // Position for item frame
                poseStack.scale(0.5f, 0.5f, 0.5f);
                break;

            case THIRD_PERSON_RIGHT_HAND:
            case THIRD_PERSON_LEFT_HAND:
                // Much smaller scale in hand (miniature size)
                poseStack.scale(0.375f, 0.375f, 0.375f);
                // Scaled as well: 2.5 × 0.375 = 0.9375 blocks.
                poseStack.translate(0f, 2.5, 0f); // Much higher above hand
                poseStack.mulPose(Axis.XP.rotationDegrees(75f)); // Angle significantly upward
                poseStack.mulPose(Axis.YP.rotationDegrees(45f)); // Slight rotation to the side
                break;

            case FIRST_PERSON_RIGHT_HAND:
                // Position for hand held in first person - rotate based on hand
                poseStack.scale(0.4f, 0.4f, 0.4f);
                poseStack.mulPose(Axis.YP.rotationDegrees(45f));
                break;

            case FIRST_PERSON_LEFT_HAND:
                // Same but for left hand
                poseStack.scale(0.4f, 0.4f, 0.4f);
                poseStack.mulPose(Axis.YP.rotationDegrees(225f));
                break;

            case HEAD:
                // Position for helmet slot
                poseStack.scale(0.5f, 0.5f, 0.5f);
                break;

            // Any context not listed above gets half scale and no rotation.
            case NONE:
            default:
                poseStack.scale(0.5f, 0.5f, 0.5f);
                break;
        }

        // Render the base conduit tinted with the stone color
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.translucent());
        float alpha = 0.7f; // Transparency level
        // The value is packed as ARGB. 0.7 × 255 = 178.5, truncated to 178 (0xB2). For example, a
        // stone colour of (100, 150, 200) gives 0xB26496C8.
        int colorWithAlpha = ((int)(alpha * 255) << 24) | (stoneColor.getRed() << 16) | (stoneColor.getGreen() << 8) | stoneColor.getBlue();

        this.conduitModel.render(poseStack, vertexConsumer, packedLight, packedOverlay, colorWithAlpha);

        // Render the glint effect tinted with the glint color, outside the GUI only
        if (displayContext != ItemDisplayContext.GUI) {
            VertexConsumer glintConsumer = buffer.getBuffer(RenderType.glint());
            // The glint uses a fixed alpha of 0x7F (127), about half opaque.
            int glintColorWithAlpha = (0x7F << 24) | (glintColor.getRed() << 16) | (glintColor.getGreen() << 8) | glintColor.getBlue();
            this.conduitModel.render(poseStack, glintConsumer, packedLight, packedOverlay, glintColorWithAlpha);
        }

        poseStack.popPose();
    }
}
