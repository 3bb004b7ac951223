/** Stand-in for Minecraft's HumanoidModel: only what this mod uses; not the real library. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

/** A biped: head, hat, body, two arms, two legs; swings the arm of an attack. */
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        this(root, RenderTypes::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<Identifier, RenderType> renderType) {
        super(root, renderType);
        this.head = root.getChild("head");
        // A head without a "hat" child makes the hat the head itself here, whereas Minecraft's
        // model looks the part up directly and fails when it is missing.
        this.hat = head.hasChild("hat") ? head.getChild("hat") : head;
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T state) {
        // Only the head, walking limbs and attack swing are posed; Minecraft's model also applies
        // arm poses, crouching, riding and swimming, which this stub skips.
        super.setupAnim(state);
        head.xRot = state.xRot * ((float) Math.PI / 180F);
        head.yRot = state.yRot * ((float) Math.PI / 180F);
        float walk = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;
        rightArm.xRot = (float) Math.cos(walk * 0.6662F + Math.PI) * 2.0F * speed * 0.5F;
        leftArm.xRot = (float) Math.cos(walk * 0.6662F) * 2.0F * speed * 0.5F;
        rightLeg.xRot = (float) Math.cos(walk * 0.6662F) * 1.4F * speed;
        leftLeg.xRot = (float) Math.cos(walk * 0.6662F + Math.PI) * 1.4F * speed;
        setupAttackAnimation(state);
    }

    /** Swings the attacking arm by the swing progress. */
    protected void setupAttackAnimation(T state) {
        float attack = state.swingAnimation;
        if (attack <= 0.0F) return;
        HumanoidArm arm = state.mainArm;
        ModelPart part = getArm(arm);
        float f = 1.0F - attack;
        f = 1.0F - f * f * f * f;
        part.xRot -= (float) Math.sin(f * Math.PI) * 1.2F;
        body.yRot = (float) Math.sin(Math.sqrt(attack) * Math.PI * 2.0) * 0.2F * (arm == HumanoidArm.LEFT ? -1 : 1);
    }

    public ModelPart getArm(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArm : rightArm;
    }

    public ModelPart getHead() {
        return head;
    }

    /** Moves the pose stack from the model root into the hand of an arm. */
    public void translateToHand(T state, HumanoidArm arm, PoseStack pose) {
        root.translateAndRotate(pose);
        getArm(arm).translateAndRotate(pose);
    }

    /** What an arm is doing with its item. */
    public enum ArmPose {
        EMPTY(false, false), ITEM(false, false), BLOCK(false, false), BOW_AND_ARROW(true, true),
        THROW_SPEAR(false, true), CROSSBOW_CHARGE(true, true), CROSSBOW_HOLD(true, true), SPYGLASS(false, false),
        TOOT_HORN(false, false), BRUSH(false, false);

        private final boolean twoHanded;
        private final boolean affectsOffhandPose;

        ArmPose(boolean twoHanded, boolean affectsOffhandPose) {
            this.twoHanded = twoHanded;
            this.affectsOffhandPose = affectsOffhandPose;
        }

        public boolean isTwoHanded() { return twoHanded; }
        public boolean affectsOffhandPose() { return affectsOffhandPose; }
    }
}
