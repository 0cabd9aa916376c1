/*
 * Checks a schematic against upload limits and reports its size, its non-air block count and any
 * block ids outside the minecraft namespace. The cheap checks on the path, extension and byte size
 * run before the file is parsed. The block scan only runs once the size limits pass. The
 * byte-array overload writes a temporary file and hands it to the path overload.
 */
package dev.lantaria.autobuild.client.web;

import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.schematic.SchematicLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SchematicValidator {
    /**
     * The sizes are the schematic's own axis lengths, blockCount counts only non-null, non-air
     * entries, and vanilla() is true when no modded id was collected.
     */
    public record Result(int sizeX, int sizeY, int sizeZ, int blockCount, Set<String> moddedBlocks) {
        public boolean vanilla() {
            return moddedBlocks.isEmpty();
        }

        public long volume() {
            // The first factor is widened to long before multiplying, so the product cannot wrap
            // even for large int sizes.
            return (long) sizeX * sizeY * sizeZ;
        }
    }

    private SchematicValidator() {
    }

    /**
     * Loads the file and checks the upload limits: at most 8 MB, 512 blocks per
     * axis, a volume of 300,000 blocks and at least one non-air block.
     */
    public static Result validate(Path file) throws Exception {
        if (file == null || !Files.isRegularFile(file))
            throw new IllegalArgumentException("Choose a valid .schem file.");
        String lowerName = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!lowerName.endsWith(".schem") && !lowerName.endsWith(".litematic"))
            throw new IllegalArgumentException("Community uploads support .schem and .litematic files.");
        if (Files.size(file) > 8388608L)
            throw new IllegalArgumentException("Schematic exceeds 8 MB.");

        Schematic schematic = SchematicLoader.loadFromFile(file.toFile());
        // Example: 100 by 30 by 100 gives exactly 300,000 and passes, while 100 by 31 by 100 gives
        // 310,000 and is rejected even though every axis is under 512.
        if (schematic.sizeX() > 512
                || schematic.sizeY() > 512
                || schematic.sizeZ() > 512
                || (long) schematic.sizeX() * schematic.sizeY() * schematic.sizeZ()
                        > 300000L) {
            throw new IllegalArgumentException("Schematic exceeds the 300,000 block or 512 block dimension limit.");
        }

        int blocks = 0;
        // LinkedHashSet drops repeated ids and keeps them in first-seen order.
        Set<String> modded = new LinkedHashSet<>();
        for (Schematic.BlockEntry entry : schematic.blocks()) {
            if (entry == null || entry.state() == null || entry.state().isAir()) continue;
            blocks++;
            Identifier id = BuiltInRegistries.BLOCK.getKey(entry.state().getBlock());
            if (id != null && !"minecraft".equals(id.getNamespace())) modded.add(id.toString());
        }
        if (blocks == 0) throw new IllegalArgumentException("The schematic contains no blocks.");
        return new Result(schematic.sizeX(), schematic.sizeY(), schematic.sizeZ(), blocks, modded);
    }

    public static Result validate(byte[] bytes) throws Exception {
        // The temp name always ends in .schem, and the finally block deletes it whether validation
        // returns or throws.
        Path temp = Files.createTempFile("autobuild-community-", ".schem");
        try {
            Files.write(temp, bytes);
            return validate(temp);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
