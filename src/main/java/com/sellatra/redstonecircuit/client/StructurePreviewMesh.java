package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.structure.StructurePreview;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Keeps a structure's baked preview geometry so it can be replayed instead of
 * re-baked every frame.
 */
@OnlyIn(Dist.CLIENT)
final class StructurePreviewMesh {
	/**
	 * At most 16 pictures are kept. The map is in access order, so the one drawn least recently is
	 * dropped first.
	 */
	static final int LIMIT = 16;

	/**
	 * A geometry that failed once is not tried again until its revision moves, or
	 * until the hash has been remembered long enough to fall out.
	 */
	private static final int REMEMBERED = 64;
	/** Initial capacity of each layer's build buffer. */
	private static final int BUILD_BYTES = 1536;

	/** Keyed by hash, revision and detail, so a changed preview misses. */
	private static final Map<Key, Uploaded> CACHE = new LinkedHashMap<>(16, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, Uploaded> eldest) {
			return size() > LIMIT;
		}
	};
	/**
	 * This map is in insertion order, not access order. A hash that fails again keeps its first
	 * slot, so the 65th distinct failure drops the earliest recorded one.
	 */
	private static final Map<Integer, Integer> FAILED_AT = new LinkedHashMap<>(16, 0.75F, false) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
			return size() > REMEMBERED;
		}
	};
	/** Hashes whose failure has already been logged. */
	private static final Set<Integer> REPORTED = new LinkedHashSet<>();

	record Key(int hash, int revision, int detail) {
		static Key of(StructurePreview preview, int revision, int detail) {
			return new Key(preview.hash(), revision, detail);
		}
	}

	private StructurePreviewMesh() {
	}

	/** An empty geometry has nothing to draw. */
	static boolean drawable(int vertexCount) {
		return vertexCount > 0;
	}

	/**
	 * Draws the preview from its kept geometry, baking it first when it is not
	 * kept yet. The caller owns the cell-by-cell fallback.
	 *
	 * @return true when this path handled the preview, so the fallback must not also run.
	 */
	static boolean draw(Matrix4f pose, StructurePreview preview, int revision, List<StructurePreviewGeometry.Cell> cells,
			BlockRenderDispatcher dispatcher, StructurePreviewGeometry.Detail detail) {
		// Turning caching off also drops every kept picture and failure, so turning it back on
		// starts fresh.
		if (!RCConfig.structurePreviewCached()) {
			clear();
			return false;
		}
		Integer failedAt = FAILED_AT.get(preview.hash());
		// Only the revision that failed is skipped. A new revision of the same hash gets a fresh
		// try.
		if (failedAt != null && failedAt == revision) {
			return false;
		}
		// Each detail level is kept as its own picture, so switching detail misses rather than
		// reusing the wrong geometry.
		Key key = Key.of(preview, revision, detail.ordinal());
		Uploaded picture = CACHE.get(key);
		if (picture == null) {
			picture = emit(preview, revision, cells, dispatcher, detail);
			if (picture == null) {
				return false;
			}
			CACHE.put(key, picture);
		}
		return submit(pose, preview, revision, picture);
	}

	/** Bakes the cells and copies each layer's bytes out of the build buffers. */
	@Nullable
	private static Uploaded emit(StructurePreview preview, int revision, List<StructurePreviewGeometry.Cell> cells,
			BlockRenderDispatcher dispatcher, StructurePreviewGeometry.Detail detail) {
		Sink sink = new Sink();
		try {
			StructurePreviewGeometry.bake(sink, cells, preview, detail, dispatcher);
			Map<RenderType, Geometry> geometries = new LinkedHashMap<>();
			int largest = 0;
			// Layers are built in the order the bake first asked for them.
			for (Map.Entry<RenderType, BufferBuilder> entry : sink.builders.entrySet()) {
				MeshData mesh = entry.getValue().build();
				if (mesh == null) {
					continue;
				}
				try {
					Geometry geometry = Geometry.copyOf(mesh);
					geometries.put(entry.getKey(), geometry);
					// The largest layer sizes the one arena that submit reuses for every layer.
					largest = Math.max(largest, geometry.bytes().remaining());
				} finally {
					// The geometry holds its own copy, so the mesh can go.
					mesh.close();
				}
			}
			// An empty bake is neither kept nor marked failed, so the same preview is baked again
			// on the next call.
			return geometries.isEmpty() ? null : new Uploaded(geometries, largest);
		} catch (Throwable failure) {
			giveUp(preview, revision, failure);
			return null;
		} finally {
			// Closing must wait until every layer is copied, because the built meshes read from
			// these build buffers.
			sink.close();
		}
	}

	/** Replays a kept picture under the given pose. */
	private static boolean submit(Matrix4f pose, StructurePreview preview, int revision, Uploaded picture) {
		Matrix4fStack stack = RenderSystem.getModelViewStack();
		stack.pushMatrix();
		try {
			stack.mul(pose);
			RenderSystem.applyModelViewMatrix();
			// One arena serves all layers in turn. Each layer reserves, builds, draws and closes
			// before the next reserves.
			try (ByteBufferBuilder arena = new ByteBufferBuilder(picture.bytes())) {
				for (Map.Entry<RenderType, Geometry> entry : picture.geometries().entrySet()) {
					Geometry geometry = entry.getValue();
					// Layers with no vertices are skipped.
					if (!drawable(geometry.state().vertexCount())) {
						continue;
					}
					RenderType type = entry.getKey();
					MeshData mesh = meshOf(arena, geometry);
					if (mesh == null) {
						continue;
					}
					try {
						type.setupRenderState();
						try {
							BufferUploader.drawWithShader(mesh);
						} finally {
							type.clearRenderState();
						}
					} finally {
						// Closing the mesh releases its share of the arena for the next layer.
						mesh.close();
					}
				}
			}
			return true;
		} catch (Throwable failure) {
			giveUp(preview, revision, failure);
			// This still returns true, so the fallback does not also draw this frame. From the
			// next call, FAILED_AT sends this revision to the fallback.
			return true;
		} finally {
			// The pop and reapply run on every path, so the model-view matrix is back as it was
			// even after a throw.
			stack.popMatrix();
			RenderSystem.applyModelViewMatrix();
		}
	}

	/** Rebuilds a {@code MeshData} from stored bytes in the given arena. */
	@Nullable
	private static MeshData meshOf(ByteBufferBuilder arena, Geometry geometry) {
		ByteBuffer bytes = geometry.bytes();
		int length = bytes.remaining();
		if (length <= 0) {
			return null;
		}
		long target = arena.reserve(length);
		MemoryUtil.memCopy(MemoryUtil.memAddress(bytes), target, length);
		ByteBufferBuilder.Result result = arena.build();
		return result == null ? null : new MeshData(result, geometry.state());
	}

	private static void giveUp(StructurePreview preview, int revision, Throwable failure) {
		// Every kept picture of this hash goes, whatever its revision or detail.
		CACHE.entrySet().removeIf(entry -> entry.getKey().hash() == preview.hash());
		FAILED_AT.put(preview.hash(), revision);
		boolean first = REPORTED.add(preview.hash());
		// Reported hashes are capped at 64 by dropping the earliest added. A dropped hash can be
		// logged again.
		if (REPORTED.size() > REMEMBERED) {
			Iterator<Integer> eldest = REPORTED.iterator();
			eldest.next();
			eldest.remove();
		}
		if (first) {
			RCConfig.LOGGER.warn("[redstonecircuit] structure preview: drawing a kept miniature failed ({}); "
					+ "that picture at that revision is drawn one cell at a time now. "
					+ "structurePreviewCached=false turns this path off.", failure.toString());
		}
	}

	/** Forgets every kept picture and every failure. */
	static void clear() {
		CACHE.clear();
		FAILED_AT.clear();
		REPORTED.clear();
	}

	/** Collects baked geometry instead of uploading it. */
	private static final class Sink implements MultiBufferSource {
		private final Map<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();
		private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

		@Override
		public VertexConsumer getBuffer(RenderType type) {
			// Each render type gets one build buffer, made on first request. The buffer is also
			// tracked separately so close can free it.
			return builders.computeIfAbsent(type, fresh -> {
				ByteBufferBuilder buffer = new ByteBufferBuilder(BUILD_BYTES);
				buffers.put(fresh, buffer);
				return new BufferBuilder(buffer, fresh.mode(), fresh.format());
			});
		}

		private void close() {
			for (ByteBufferBuilder buffer : buffers.values()) {
				buffer.close();
			}
			buffers.clear();
			builders.clear();
		}
	}

	/** Owns a direct copy of a mesh's vertex bytes, so it outlives the mesh. */
	private record Geometry(ByteBuffer bytes, MeshData.DrawState state) {
		static Geometry copyOf(MeshData mesh) {
			ByteBuffer source = mesh.vertexBuffer();
			// The copy is direct and in native order, so memAddress can read it and its byte
			// layout matches the source's.
			ByteBuffer copy = ByteBuffer.allocateDirect(source.remaining()).order(ByteOrder.nativeOrder());
			copy.put(source);
			copy.flip();
			return new Geometry(copy, mesh.drawState());
		}
	}

	private record Uploaded(Map<RenderType, Geometry> geometries, int bytes) {
	}
}
