/*
 * Gives each test its own game host and player, collects every printed line in out, and writes
 * schematic files for the mod to load by name. run and send return only the lines their own call
 * produced, by slicing out from the size it had before the call. The writers build Sponge version
 * 2 or 3 and one-region litematic NBT by hand, all in y, z, x cell order, so a test lists only the
 * non-air cells as "x,y,z" keys.
 */
package dev.lantaria.autobuild;

import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import standin.Host;

/**
 * One stand-in game per test: its own server, world and a player of its own name, so the mod's
 * per-player state starts fresh. Lines go through the host as a player types them.
 */
public final class TestGame {
    /**
     * Shared by every game in the run and atomic, so each player name is distinct even when games
     * are created concurrently.
     */
    private static final AtomicInteger PLAYERS = new AtomicInteger();

    /**
     * Every line the host printed, in order, for the game's whole life.
     */
    public final List<String> out = new ArrayList<>();
    public final Host host;

    /** At the host's default GUI size. */
    public TestGame() {
        host = new Host(out::add, "Tester" + PLAYERS.incrementAndGet());
    }

    /** The overlay lays out differently under 520 and 700 GUI pixels wide. */
    public TestGame(int guiWidth, int guiHeight) {
        host = new Host(out::add, "Tester" + PLAYERS.incrementAndGet(), guiWidth, guiHeight);
    }

    public ServerPlayer player() {
        return host.player();
    }

    public ServerLevel level() {
        return player().serverLevel();
    }

    /** Runs the lines and returns what they printed. */
    public List<String> run(String... lines) {
        // Marks where this call's output begins, so earlier lines are not returned again.
        int from = out.size();
        for (String line : lines) host.line(line);
        // Copied, since a subList view would no longer be usable once out grows.
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** A payload from the client: it goes through its codec and receiver, then one tick runs the queued work. */
    public List<String> send(CustomPacketPayload payload) {
        int from = out.size();
        ServerPlayNetworking.receive(player(), payload);
        // The receiver only queues its work; one tick runs it so its effects and messages are in
        // out before the slice is taken.
        host.line(":wait 1");
        return new ArrayList<>(out.subList(from, out.size()));
    }

    public static boolean has(List<String> lines, String fragment) {
        return lines.stream().anyMatch(l -> l.contains(fragment));
    }

    public String block(int x, int y, int z) {
        return BlockStateParser.serialize(level().getBlockState(new net.minecraft.core.BlockPos(x, y, z)));
    }

    /** Cells are "x,y,z" to a state string; the rest of the box is air. */
    public static Map<String, String> cells(String... xyzAndState) {
        Map<String, String> m = new LinkedHashMap<>();
        // Arguments alternate position and state, so they must come in pairs; an odd count throws
        // on the missing last state.
        for (int i = 0; i < xyzAndState.length; i += 2) m.put(xyzAndState[i], xyzAndState[i + 1]);
        return m;
    }

    /** Writes a Sponge schematic, version 3 (Blocks{Palette, Data} under "Schematic") or 2 (Palette and BlockData at the root). */
    public static File writeSchem(String name, int version, int w, int h, int l, Map<String, String> cells) throws Exception {
        Map<String, Integer> palette = new LinkedHashMap<>();
        // Air is seeded at index 0, so every cell left out of the map writes the single byte 0.
        palette.put("minecraft:air", 0);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
            String state = cells.getOrDefault(x + "," + y + "," + z, "minecraft:air");
            // Same first-seen numbering as SelectionExporter, with air already holding 0.
            int v = palette.computeIfAbsent(state, k -> palette.size());
            // The same base-128 encoding as SelectionExporter.writeVarInt, written inline.
            while ((v & ~0x7F) != 0) { data.write((v & 0x7F) | 0x80); v >>>= 7; }
            data.write(v);
        }
        CompoundTag pal = new CompoundTag();
        palette.forEach(pal::putInt);
        return writeSponge(name, version, w, h, l, pal, data.toByteArray());
    }

    /** The Sponge layout of writeSchem with a given palette and data; a null part is left out. */
    public static File writeSponge(String name, int version, int w, int h, int l, CompoundTag palette, byte[] data) throws Exception {
        CompoundTag s = new CompoundTag();
        s.putInt("Version", version);
        s.putShort("Width", (short) w);
        s.putShort("Height", (short) h);
        s.putShort("Length", (short) l);
        CompoundTag root = s;
        // Any version of 3 or more takes the nested layout; anything lower, 1 included, gets the
        // flat one.
        if (version >= 3) {
            CompoundTag blocks = new CompoundTag();
            if (palette != null) blocks.put("Palette", palette);
            if (data != null) blocks.putByteArray("Data", data);
            s.put("Blocks", blocks);
            root = new CompoundTag();
            root.put("Schematic", s);
        } else {
            if (palette != null) s.put("Palette", palette);
            if (data != null) s.putByteArray("BlockData", data);
        }
        // ".schem" is appended here, so callers pass the bare name.
        return write(name + ".schem", root);
    }

    /** Writes a one-region .litematic: palette entries with Name and Properties, states bit-packed across longs. */
    public static File writeLitematic(String name, int w, int h, int l, Map<String, String> cells) throws Exception {
        List<String> palette = new ArrayList<>(List.of("minecraft:air"));
        // One palette index per cell, with x changing fastest, then z, then y.
        int[] idx = new int[w * h * l];
        for (int y = 0; y < h; y++) for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
            String state = cells.getOrDefault(x + "," + y + "," + z, "minecraft:air");
            if (!palette.contains(state)) palette.add(state);
            // For a newly added state indexOf finds the last slot, its new index.
            idx[(y * l + z) * w + x] = palette.indexOf(state);
        }
        // Just enough bits for the largest index, never fewer than 2: a palette of 5 has largest
        // index 4 and needs 3 bits, a palette of 3 needs 2.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        // Total bits rounded up to whole longs: 10 cells at 3 bits is 30 bits, one long.
        long[] packed = new long[(idx.length * bits + 63) / 64];
        for (int i = 0; i < idx.length; i++) {
            long bit = (long) i * bits;
            int word = (int) (bit >>> 6), off = (int) (bit & 63);
            // Bits shifted past bit 63 are lost here and written into the next word by the line
            // below.
            packed[word] |= (long) idx[i] << off;
            // An entry crossing a word boundary puts its high bits at the start of the next word:
            // at 3 bits, entry 21 starts at bit 63, so one bit lands here and two in the next
            // long.
            if (off + bits > 64) packed[word + 1] |= (long) idx[i] >>> (64 - off);
        }
        ListTag pal = new ListTag();
        for (String state : palette) {
            CompoundTag e = new CompoundTag();
            // Splits at the first '[' only: "minecraft:oak_stairs[facing=east]" gives the name and
            // "facing=east]".
            String[] parts = state.split("\\[", 2);
            e.putString("Name", parts[0]);
            if (parts.length == 2) {
                CompoundTag props = new CompoundTag();
                // After the ']' is removed each key=value pair becomes a string property, such as
                // facing set to east.
                for (String kv : parts[1].replace("]", "").split(",")) props.putString(kv.split("=")[0], kv.split("=")[1]);
                e.put("Properties", props);
            }
            pal.add(e);
        }
        CompoundTag size = new CompoundTag();
        size.putInt("x", w);
        size.putInt("y", h);
        size.putInt("z", l);
        CompoundTag region = new CompoundTag();
        region.put("Size", size);
        region.put("BlockStatePalette", pal);
        region.putLongArray("BlockStates", packed);
        CompoundTag regions = new CompoundTag();
        // The region is keyed by the schematic name, and there is only one.
        regions.put(name, region);
        CompoundTag root = new CompoundTag();
        root.put("Regions", regions);
        return write(name + ".litematic", root);
    }

    public static File write(String fileName, CompoundTag root) throws Exception {
        // Files land in the schematic folder that /autobuild load reads from; a reused name
        // overwrites the earlier file.
        AutoBuildPaths.SCHEMATIC_DIR.mkdirs();
        File f = new File(AutoBuildPaths.SCHEMATIC_DIR, fileName);
        try (OutputStream os = new FileOutputStream(f)) {
            NbtIo.writeCompressed(root, os);
        }
        return f;
    }
}
