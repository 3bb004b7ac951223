package com.pelvanor.tempest.client.title.scene;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws the meshed title terrain for {@link TitleScene}: the scene data, the camera path and what
 * the mesher built. The mesh belongs to the caller, who closes it right after this is made, so
 * nothing here may keep it.
 *
 * <p>The terrain draw itself (the mesh uploaded to the GPU and drawn offscreen along the path, in
 * the path's fog and sunlight) is not in this tree. Until it is, {@link #render} gives no frame,
 * which the title screen already treats as "keep the panorama".</p>
 */
final class SceneRenderer implements AutoCloseable {

	private final SceneData data;
	private final ScenePath path;
	private final int quads;

	/** Scratch for the camera's look point, which {@link #camera} does not return. */
	private final Vector3f look = new Vector3f();

	SceneRenderer(SceneData data, ScenePath path, SceneMesher.Result mesh) {
		this.data = data;
		this.path = path;
		// Only the count is kept; the mesh is closed by the caller.
		this.quads = mesh.quads();
	}

	/**
	 * The scene at loop phase {@code phase} and clock {@code seconds}, as a {@code width × height}
	 * texture; null when there is no frame to show.
	 */
	@Nullable GpuTextureView render(int width, int height, float phase, float seconds) {
		return null;
	}

	/** Quads in the mesh this renderer was built from. */
	int quads() {
		return quads;
	}

	/** Bytes this renderer holds on the GPU; none while it draws nothing. */
	long gpuBytes() {
		return 0L;
	}

	/** Where the camera is at loop phase {@code f}. */
	Vector3f camera(float f) {
		Vector3f pos = new Vector3f();
		path.camera(f, pos, look);
		return pos;
	}

	SceneData data() {
		return data;
	}

	@Override
	public void close() {
		// Nothing is held on the GPU.
	}
}
