/** Stand-in for Minecraft's StructureTemplateManager: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

/** Structure templates by id, read once from {@code data/<namespace>/structure/<path>.nbt} on the classpath. */
public class StructureTemplateManager {
    private final Map<Identifier, Optional<StructureTemplate>> cache = new HashMap<>();

    public synchronized Optional<StructureTemplate> get(Identifier id) {
        return cache.computeIfAbsent(id, StructureTemplateManager::read);
    }

    private static Optional<StructureTemplate> read(Identifier id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            return Optional.of(StructureTemplate.load(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
