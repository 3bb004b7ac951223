/*
 * Exposes the "charybdis" model rig as static helpers. ModelPose.require loads MODEL once when the
 * class initializes, and bone, length, loops, pivots and Layers all delegate to that one shared
 * instance.
 */
package com.pelvanor.tempest.boss.charybdis;

import com.pelvanor.tempest.combat.body.ModelPose;

/**
 * Charybdis's rig, a thin wrapper over the shared {@link ModelPose}.
 */
public final class CharybdisPose {
	private CharybdisPose() {}

	public static final double PX = 0.5;

	private static final ModelPose MODEL = ModelPose.require("charybdis");

	public static int bone(String path) {
		return MODEL.bone(path);
	}

	public static double length(String anim) {
		return MODEL.length(anim);
	}

	public static boolean loops(String anim) {
		return MODEL.loops(anim);
	}

	public static final class Layers extends ModelPose.Layers {
		public Layers() {
			super(MODEL);
		}
	}

	public static double[][] pivots(Layers layers, int[] bones) {
		return MODEL.pivots(layers, bones);
	}
}
