/*
 * Computes katana and scabbard transforms for rendering, and poses the player's arms for sword
 * moves. plan turns a move and its progress p into eased clocks. Those clocks drive sayaFrame (the
 * scabbard matrix built from the body part) and bladeInSaya. handFrame, heldExtra and
 * firstPersonTechnique build held-blade matrices from the shared display, handOffset and
 * wristMatrix pieces, and point reads positions along the blade from any of these frames. Arm
 * posing edits model parts in place: snapshot records the arm and body rotations, applyArms and
 * aim overwrite them, and restore writes the recorded values back.
 */
package com.pelvanor.tempest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelvanor.tempest.KatanaMove;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * 刀的姿态数学：鞘帧、手中刀帧、第一人称功法矩阵和手臂姿态，世界渲染和第一人称共用。
 */
public final class KatanaPose {

    /**
     * Float approximation of pi, used for the 180° turns below.
     */
    private static final float PI = 3.1415927f;

    /** 鞘相对身体的挂点和静止朝向。 */
    private static final Vector3f SAYA_POS = new Vector3f(0.33f, 0.64f, 0);
    /**
     * JOML post-multiplies, so a vector is turned 180° about Z first, then 62° about X, then -14°
     * about Y.
     */
    private static final Quaternionf SAYA_REST = new Quaternionf()
            .rotateY((float) Math.toRadians(-14))
            .rotateX((float) Math.toRadians(62))
            .rotateZ(PI);

    /** 接刀时鞘的朝向：把静止朝向下的鞘轴转到 dir 方向。 */
    private static final Quaternionf SAYA_RECEIVE;

    static {
        Vector3f dir = new Vector3f(-0.73f, -0.59f, -0.35f).normalize();
        // restAxis is where the scabbard's local +Y points in the rest orientation.
        Vector3f restAxis = SAYA_REST.transform(new Vector3f(0, 1, 0));
        // rotationTo is the shortest arc from restAxis to dir; applied after SAYA_REST, it lands
        // the scabbard's local +Y exactly on dir.
        SAYA_RECEIVE = new Quaternionf().rotationTo(restAxis, dir).mul(SAYA_REST);
    }

    /**
     * toSaya：刀向鞘靠拢的进度。
     * slide：刀在鞘里的推入量，1 为全部入鞘。
     * receive：鞘在 SAYA_REST 和 SAYA_RECEIVE 之间的插值。
     * ikRight/ikLeft：左右手的 IK 权重。
     */
    public record Plan(float toSaya, float slide, float receive, float ikRight, float ikLeft) {
    }

    private KatanaPose() {
    }

    /**
     * Clamps t to [0,1], then applies 3t²−2t³; t=0.25 gives 0.15625 and t=0.5 gives 0.5.
     */
    public static float smooth(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** 区间插值：a 以前为 0、b 以后为 1、之间 smoothstep。 */
    private static float ramp(float p, float a, float b) {
        // Maps p linearly so that a gives 0 and b gives 1, then eases; ramp(0.22, 0.14, 0.30) =
        // smooth(0.5) = 0.5.
        return smooth((p - a) / (b - a));
    }

    /** 按功法和进度 p 给出各个时钟；收刀 SHEATHE 单独一套，其余按拔刀处理。 */
    public static Plan plan(KatanaMove move, float p) {
        if (move == KatanaMove.SHEATHE) {
            float slide = ramp(p, 0.30f, 0.82f);
            float toSaya = ramp(p, 0.14f, 0.30f);
            // Before 0.30 the scabbard turns to receive; after that it turns back as the blade
            // slides in. At p=0.30 both branches give 1, so there is no jump.
            float receive = p < 0.30f ? ramp(p, 0.08f, 0.30f) : 1 - slide;
            // The right hand's IK follows the blade toward the scabbard, then fades out between
            // 0.74 and 0.92.
            float ikRight = toSaya * (1 - ramp(p, 0.74f, 0.92f));
            float ikLeft = ramp(p, 0.0f, 0.14f) * (1 - ramp(p, 0.86f, 1.0f));
            return new Plan(toSaya, slide, receive, ikRight, ikLeft);
        }
        // Draw branch: t reaches 1 at p=0.45, and slide=1−t² makes the blade leave faster over
        // time. For example, p=0.225 gives t=0.5 and slide=0.75.
        float t = Math.min(1, p / 0.45f);
        float slide = 1 - t * t;
        float toSaya = 1 - ramp(p, 0.45f, 0.60f);
        // Before 0.45 the value is smooth(t²), which reaches 1 when the blade clears; the second
        // branch also starts at 1, so the switch at 0.45 is continuous.
        float receive = p < 0.45f ? smooth(1 - slide) : 1 - ramp(p, 0.45f, 0.70f);
        float ikRight = ramp(p, 0.0f, 0.08f) * toSaya;
        float ikLeft = 1 - ramp(p, 0.55f, 0.80f);
        return new Plan(toSaya, slide, receive, ikRight, ikLeft);
    }

    /**
     * 鞘帧：身体变换后平移到挂点，按 fit 做附加调整，再在 SAYA_REST 和 SAYA_RECEIVE 之间按 receive slerp，
     * 最后缩放。
     */
    public static Matrix4f sayaFrame(ModelPart body, float receive) {
        // The cast selects the SayaFit overload, since a bare null would also match float[].
        return sayaFrame(body, receive, (SayaFit) null);
    }

    /** shift 以像素为单位平移鞘。 */
    public static Matrix4f sayaFrame(ModelPart body, float receive, float @Nullable [] shift) {
        // A shift alone becomes a fit with no levelling, unit scale and no tilt.
        return sayaFrame(body, receive, shift == null ? null : new SayaFit(shift, false, 1.0f, null));
    }

    /**
     * 鞘的附加调整：shift 像素平移；level 抵消身体倾斜、只保留 yaw；scale 额外缩放；
     * tilt 附加旋转（弧度，按 ZYX 顺序）。
     */
    public record SayaFit(float @Nullable [] shift, boolean level, float scale, float @Nullable [] tilt) {
    }

    public static Matrix4f sayaFrame(ModelPart body, float receive, @Nullable SayaFit fit) {
        PoseStack ps = new PoseStack();
        // The body transform goes first, so shift, level and tilt all act in body space.
        body.translateAndRotate(ps);
        ps.translate(SAYA_POS.x, SAYA_POS.y, SAYA_POS.z);
        float scale = 0.6f;
        if (fit != null) {
            float[] shift = fit.shift();
            if (shift != null) {
                // Pixels to block units: a shift of 16 moves one block.
                ps.translate(shift[0] / 16, shift[1] / 16, shift[2] / 16);
            }
            if (fit.level()) {
                // Rx(−x)·Ry(−y)·Rz(−z) cancels a Z·Y·X body rotation; the trailing rotateY puts
                // the yaw back, so only the pitch and roll are removed.
                ps.mulPose(new Matrix4f().rotationX(-body.xRot).rotateY(-body.yRot).rotateZ(-body.zRot).rotateY(body.yRot));
            }
            float[] tilt = fit.tilt();
            if (tilt != null) {
                ps.mulPose(new Matrix4f().rotationZYX(tilt[2], tilt[1], tilt[0]));
            }
            scale *= fit.scale();
        }
        // receive 0 gives SAYA_REST and 1 gives SAYA_RECEIVE; this is applied after the fit so the
        // fit moves the whole scabbard.
        ps.mulPose(new Matrix4f().rotation(new Quaternionf(SAYA_REST).slerp(SAYA_RECEIVE, receive)));
        // Scale is applied last, so the earlier translations stay unscaled, but offsets later
        // added to this matrix (bladeInSaya) are scaled.
        ps.scale(scale, scale, scale);
        return new Matrix4f(ps.last().pose());
    }

    /** 刀在鞘里的帧：slide 为 0 时刀伸出 21.4 像素，再绕 X 翻转 180°。 */
    public static Matrix4f bladeInSaya(Matrix4f saya, float slide) {
        // slide=1 gives 0 pixels out; slide=0.5 gives 10.7 pixels, a translation of (0.4+10.7)/16
        // ≈ 0.694 before the scabbard scale.
        float out = (1 - slide) * 21.4f;
        // The turn about X makes the blade's +Y point back down into the scabbard.
        return new Matrix4f(saya).translate(0, (0.39999962f + out) / 16, 0).rotateX(PI);
    }

    /** 刀身轴上的一点：modelY 是模型像素坐标，以 y=8 为原点，/16 换成方块单位。 */
    public static Vector3f point(Matrix4f frame, float modelY) {
        // modelY 8 maps to the frame origin; the tip height 29.4 maps to y = 21.4/16 = 1.3375.
        return frame.transformPosition(new Vector3f(0, (modelY - 8) / 16, 0));
    }

    /** 第三人称手中刀的帧 = 手 × 手偏移 × 扭腕 × 展示变换，最后绕刀身轴扭转 wrist[2]。 */
    public static Matrix4f handFrame(PlayerModel model, AvatarRenderState state, HumanoidArm arm, float[] wrist) {
        PoseStack ps = new PoseStack();
        model.translateToHand(state, arm, ps);
        // k mirrors the x translation and the yaw and roll for the left arm.
        int k = arm == HumanoidArm.LEFT ? -1 : 1;
        Matrix4f m = new Matrix4f(ps.last().pose()).mul(handOffset(k));
        // Order: hand, hand offset, wrist, display, and finally the twist about the blade's local
        // Y.
        return m.mul(wristMatrix(arm, wrist))
                .mul(display(KatanaGeometry.TP_ROTATION, KatanaGeometry.TP_TRANSLATION, 0.6f, k))
                .rotateY(k * wrist[2]);
    }

    /** 手中刀在展示变换之外的附加部分：扭腕，以及绕刀身轴的扭转。 */
    public static Matrix4f heldExtra(HumanoidArm arm, float[] wrist) {
        // Multiplying the result by the same display matrix gives wrist·display·Ry(twist), which
        // is the tail of handFrame after the hand offset.
        int k = arm == HumanoidArm.LEFT ? -1 : 1;
        return wristMatrix(arm, wrist)
                .mul(aboutBladeAxis(display(KatanaGeometry.TP_ROTATION, KatanaGeometry.TP_TRANSLATION, 0.6f, k), k * wrist[2]));
    }

    /** 在 display 的坐标系里绕 Y（刀身轴）转 angle，再换回原坐标系；angle 为 0 时是单位矩阵。 */
    public static Matrix4f aboutBladeAxis(Matrix4f display, float angle) {
        if (angle == 0) {
            return new Matrix4f();
        }
        // D·Ry(angle)·D⁻¹ expresses a turn about the display frame's Y axis in the outer frame.
        return new Matrix4f(display).rotateY(angle).mul(new Matrix4f(display).invert());
    }

    /** 第一人称功法矩阵：f 的 [0..2] 是平移，[3..5] 是旋转（度），[6] 是可选的刀身扭转。 */
    public static Matrix4f firstPersonTechnique(KatanaMove move, float p, int k) {
        // A seventh element, if present, is the twist; otherwise the twist is 0.
        float[] f = move.firstPerson(p);
        return firstPersonTechnique(f, k, f.length > 6 ? f[6] : 0);
    }

    public static Matrix4f firstPersonTechnique(float[] f, int k, float twist) {
        // Translation x, yaw and roll are mirrored by k; pitch is not. Rotations apply in the
        // order Y, then X, then Z.
        Matrix4f m = new Matrix4f().translate(k * f[0], f[1], f[2])
                .rotate(Axis.YP.rotationDegrees(k * f[4]))
                .rotate(Axis.XP.rotationDegrees(f[3]))
                .rotate(Axis.ZP.rotationDegrees(k * f[5]));
        return m.mul(aboutBladeAxis(display(KatanaGeometry.FP_ROTATION, KatanaGeometry.FP_TRANSLATION, 0.42f, k), k * twist));
    }

    /** 扭腕：在手臂空间里绕握点旋转，再换回手偏移之后的坐标系。 */
    public static Matrix4f wristMatrix(HumanoidArm arm, float[] wrist) {
        // Only pitch and yaw are tested; wrist[2] is the blade twist, handled by the callers.
        if (wrist[0] == 0f && wrist[1] == 0f) {
            return new Matrix4f();
        }
        int k = arm == HumanoidArm.LEFT ? -1 : 1;
        Matrix4f c = handOffset(k);
        Vector3f g = gripInArm(arm);
        // Translate to the grip, rotate, and translate back, so the blade pivots about the grip
        // rather than the arm origin.
        Matrix4f w = new Matrix4f().translate(g).rotateY(k * wrist[1]).rotateX(wrist[0]).translate(-g.x, -g.y, -g.z);
        // C⁻¹·W·C lets the result sit after handOffset: hand·C·(C⁻¹WC) equals hand·W·C, which is a
        // rotation in arm space.
        return new Matrix4f(c).invert().mul(w).mul(c);
    }

    /** 展示变换：平移、XYZ 欧拉旋转（度）、缩放；k 为 -1 时镜像到左手。 */
    public static Matrix4f display(float[] rot, float[] trans, float scale, int k) {
        return new Matrix4f().translate(k * trans[0], trans[1], trans[2])
                .rotate(new Quaternionf().rotationXYZ((float) Math.toRadians(rot[0]), (float) Math.toRadians(k * rot[1]), (float) Math.toRadians(k * rot[2])))
                .scale(scale);
    }

    /** 矩阵插值：平移和缩放线性，旋转四元数 slerp。 */
    public static Matrix4f blend(Matrix4f a, Matrix4f b, float t) {
        if (t <= 0) {
            return new Matrix4f(a);
        }
        if (t >= 1) {
            return new Matrix4f(b);
        }
        Vector3f ta = a.getTranslation(new Vector3f());
        Vector3f tb = b.getTranslation(new Vector3f());
        // Normalized rotation strips the scale, so it can be slerped separately.
        Quaternionf qa = a.getNormalizedRotation(new Quaternionf());
        Quaternionf qb = b.getNormalizedRotation(new Quaternionf());
        Vector3f sa = a.getScale(new Vector3f());
        Vector3f sb = b.getScale(new Vector3f());
        // Recombined as T·R·S; any shear in a or b is dropped.
        return new Matrix4f().translationRotateScale(ta.lerp(tb, t), qa.slerp(qb, t), sa.lerp(sb, t));
    }

    /** 握点在手臂空间里的位置。 */
    public static Vector3f gripInArm(HumanoidArm arm) {
        int k = arm == HumanoidArm.LEFT ? -1 : 1;
        // Same chain as handFrame without the hand and wrist; modelY −2.7 gives y = −10.7/16 in
        // display space.
        Matrix4f m = handOffset(k).mul(display(KatanaGeometry.TP_ROTATION, KatanaGeometry.TP_TRANSLATION, 0.6f, k));
        return point(m, -2.7f);
    }

    public static Vector3f palmInArm() {
        return new Vector3f(0, 0.625f, -0.0625f);
    }

    /** 从手臂坐标到手中物品坐标的固定偏移。 */
    private static Matrix4f handOffset(int k) {
        return new Matrix4f().rotateX(-PI / 2).rotateY(PI).translate(k / 16f, 0.125f, -0.625f);
    }

    /** 按功法的第三人称数据取扭腕角：[5..7] 乘权重 [4]；没有功法或数据不足时全零。 */
    public static float[] wrist(KatanaMove move, float p) {
        if (move == null) {
            return new float[3];
        }
        float[] f = move.thirdPerson(p);
        if (f.length < 8) {
            return new float[3];
        }
        // f[4] is the move weight; the yaw component is flipped for attack moves.
        return new float[]{f[5] * f[4], f[6] * f[4] * sideSign(move), f[7] * f[4]};
    }

    /** 攻击功法取 -1，其它取 +1。 */
    private static int sideSign(KatanaMove move) {
        return move.isAttack() ? -1 : 1;
    }

    /**
     * 让手臂上的局部向量 local 指向目标点 target：在 xRot/yRot 上做三轮逐步收窄的网格搜索，
     * 结果按 weight 混合进当前角度，zRot 同时向 0 收。
     */
    public static void aim(ModelPart arm, Vector3f local, Vector3f target, float weight) {
        if (weight <= 0) {
            return;
        }
        // Pivot pixels converted to blocks; target must be in that same space.
        Vector3f dir = new Vector3f(target).sub(arm.x / 16, arm.y / 16, arm.z / 16).normalize();
        float bestX = arm.xRot;
        float bestY = arm.yRot;
        // Below any cosine (minimum −1), so the first grid point is always taken.
        float best = -2;
        float x0 = -PI;
        float x1 = 1;
        float y0 = -1.8f;
        float y1 = 1.8f;
        for (int pass = 0; pass < 3; pass++) {
            // A 25×25 grid, then two 9×9 grids. x steps shrink from about 0.173 to 0.043 to 0.011.
            int n = pass == 0 ? 24 : 8;
            float sx = (x1 - x0) / n;
            float sy = (y1 - y0) / n;
            for (int i = 0; i <= n; i++) {
                for (int j = 0; j <= n; j++) {
                    float x = x0 + sx * i;
                    float y = y0 + sy * j;
                    // The candidate orientation has zero roll; the dot product of normalized
                    // vectors is the cosine to the target direction.
                    float d = new Quaternionf().rotationZYX(0, y, x).transform(new Vector3f(local)).normalize().dot(dir);
                    if (d > best) {
                        best = d;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
            // 下一轮在当前最优点周围一格内细分
            x0 = bestX - sx;
            x1 = bestX + sx;
            y0 = bestY - sy;
            y1 = bestY + sy;
        }
        // weight 1 snaps to the search result; smaller weights blend part of the way.
        arm.xRot += (bestX - arm.xRot) * weight;
        arm.yRot += (bestY - arm.yRot) * weight;
        // Roll is pulled toward 0 because every searched orientation had zero roll.
        arm.zRot += (0 - arm.zRot) * weight;
    }

    /** 记录双臂旋转和身体 yaw。 */
    public static float[] snapshot(HumanoidModel<?> model, HumanoidArm arm) {
        // Layout: [0..2] main arm, [3..5] off arm, [6] body yaw; restore reads the same indices.
        ModelPart main = model.getArm(arm);
        ModelPart off = model.getArm(arm.getOpposite());
        return new float[]{main.xRot, main.yRot, main.zRot,
                off.xRot, off.yRot, off.zRot, model.body.yRot};
    }

    /** 恢复 snapshot 记下的双臂旋转和身体 yaw。 */
    public static void restore(HumanoidModel<?> model, HumanoidArm arm, float[] s) {
        ModelPart main = model.getArm(arm);
        ModelPart off = model.getArm(arm.getOpposite());
        main.xRot = s[0];
        main.yRot = s[1];
        main.zRot = s[2];
        off.xRot = s[3];
        off.yRot = s[4];
        off.zRot = s[5];
        model.body.yRot = s[6];
    }

    /**
     * 按功法的第三人称数据，把双臂和身体 yaw 从 base 按权重 f[4] 混合过去。
     * 双手功法副手跟随主手，鞘动作副手托鞘，其余副手自然下垂。
     */
    public static void applyArms(HumanoidModel<?> model, HumanoidArm arm, KatanaMove move, float p, float[] base) {
        // The arm's mirror sign times sideSign, so attack moves reverse the yaw and roll
        // direction.
        int k = (arm == HumanoidArm.RIGHT ? 1 : -1) * sideSign(move);
        ModelPart main = model.getArm(arm);
        ModelPart off = model.getArm(arm.getOpposite());
        float[] f = move.thirdPerson(p);
        float w = f[4];
        main.xRot = lerp(w, base[0], f[0]);
        main.yRot = lerp(w, base[1], k * f[1]);
        main.zRot = lerp(w, base[2], k * f[2]);
        if (move.twoHanded) {
            // The off arm copies the main arm's angles with fixed offsets so both hands reach the
            // hilt.
            off.xRot = lerp(w, base[3], f[0] + 0.10f);
            off.yRot = lerp(w, base[4], k * (f[1] + 0.55f));
            off.zRot = lerp(w, base[5], k * (f[2] + 0.10f));
        } else if (move.isScabbardMotion()) {
            off.xRot = lerp(w, base[3], -0.35f);
            off.yRot = lerp(w, base[4], k * 0.50f);
            off.zRot = lerp(w, base[5], 0f);
        } else {
            // The off arm's yaw stays at base; only its pitch and roll blend.
            off.xRot = lerp(w, base[3], 0.50f);
            off.yRot = base[4];
            off.zRot = lerp(w, base[5], -k * 0.35f);
        }
        model.body.yRot = lerp(w, base[6], k * f[3]);
    }

    /** 回旋角度：三次缓入缓出，从 0 转到 -360°。 */
    public static float spinDegrees(float p) {
        // Ease-in-out cubic: p=0.25 gives 0.0625 (−22.5°) and p=0.5 gives 0.5 (−180°).
        float e = p < 0.5f ? 4 * p * p * p : 1 - (float) Math.pow(-2 * p + 2, 3) / 2;
        return -360f * e;
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }
}
