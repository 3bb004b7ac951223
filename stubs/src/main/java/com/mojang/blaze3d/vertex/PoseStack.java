/** Stand-in for Minecraft's PoseStack: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** A stack of model transforms: every call really multiplies the top matrix (JOML). */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(float x, float y, float z) {
        Pose p = poses.peek();
        p.pose.translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(Vector3f v) {
        translate(v.x, v.y, v.z);
    }

    public void scale(float x, float y, float z) {
        Pose p = poses.peek();
        p.pose.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0 || y < 0 || z < 0) p.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            p.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    public void mulPose(Quaternionfc q) {
        Pose p = poses.peek();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void mulPose(Matrix4fc m) {
        Pose p = poses.peek();
        p.pose.mul(m);
        p.normal.mul(new Matrix3f(m).invert().transpose());
    }

    public void rotate(Quaternionfc q) {
        mulPose(q);
    }

    public void rotateDegrees(Axis axis, float degrees) {
        mulPose(axis.rotationDegrees(degrees));
    }

    public void rotateAround(Quaternionfc q, float x, float y, float z) {
        Pose p = poses.peek();
        p.pose.rotateAround(q, x, y, z);
        p.normal.rotate(q);
    }

    public void pushPose() {
        poses.push(poses.peek().copy());
    }

    public void popPose() {
        // Popping the last remaining pose is silently ignored in this stub; Minecraft throws
        // instead.
        if (poses.size() > 1) poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public boolean isEmpty() {
        return poses.size() == 1;
    }

    public void setIdentity() {
        Pose p = poses.peek();
        p.pose.identity();
        p.normal.identity();
    }

    /** One entry: the position matrix and the normal matrix. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }

        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }

        public void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        public Vector3f transformNormal(Vector3f v, Vector3f out) {
            return transformNormal(v.x, v.y, v.z, out);
        }

        public void rotate(Quaternionf q) {
            pose.rotate(q);
            normal.rotate(q);
        }
    }
}
