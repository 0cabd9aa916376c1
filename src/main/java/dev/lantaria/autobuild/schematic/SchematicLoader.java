package dev.lantaria.autobuild.schematic;

import dev.lantaria.autobuild.schematic.Schematic.BlockEntry;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class SchematicLoader {

  private SchematicLoader() {}

  public static Schematic loadFromRunSchematics(String filename) throws Exception {
    File dir = AutoBuildPaths.SCHEMATIC_DIR;
    dir.mkdirs();

    File f = new File(dir, filename);
    if (!f.exists()) {
      File schem = new File(dir, filename + ".schem");
      File litem = new File(dir, filename + ".litematic");
      if (schem.exists()) f = schem;
      else if (litem.exists()) f = litem;
    }

    if (f.exists()) {
      String lower = f.getName().toLowerCase(Locale.ROOT);
      if (lower.endsWith(".schem")) return loadSpongeSchem(f);
      if (lower.endsWith(".litematic")) return loadLitematic(f);
      throw new IllegalArgumentException("Unsupported file: " + f.getName());
    }

    throw new IllegalArgumentException(
        "Schematic not found. Place .schem or .litematic files in /autobuild/schematics");
  }

  public static Schematic loadFromFile(File f) throws Exception {
    if (f == null || !f.exists()) throw new IllegalArgumentException("Schematic not found.");
    String lower = f.getName().toLowerCase(Locale.ROOT);
    if (lower.endsWith(".schem")) return loadSpongeSchem(f);
    if (lower.endsWith(".litematic")) return loadLitematic(f);
    throw new IllegalArgumentException("Unsupported file: " + f.getName());
  }

  private static Schematic loadSpongeSchem(File f) throws Exception {
    CompoundTag root;
    try (FileInputStream in = new FileInputStream(f)) {
      root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
    }

    CompoundTag schematicTag = root.getCompound("Schematic").orElse(root);

    int w = getIntAny(schematicTag, "Width");
    int h = getIntAny(schematicTag, "Height");
    int l = getIntAny(schematicTag, "Length");
    if (w <= 0 || h <= 0 || l <= 0) {
      throw new IllegalStateException("Invalid schem size: " + w + "x" + h + "x" + l + " (keys=" + schematicTag.keySet() + ")");
    }

    Optional<CompoundTag> blocksOpt = schematicTag.getCompound("Blocks");
    if (blocksOpt.isPresent()) {
      CompoundTag blocksTag = blocksOpt.get();
      CompoundTag paletteTag =
          blocksTag.getCompound("Palette").orElseThrow(() -> new IllegalStateException("Missing Blocks/Palette"));
      byte[] dataBytes =
          blocksTag.getByteArray("Data").orElseThrow(() -> new IllegalStateException("Missing Blocks/Data"));

      long expectedL = 1L * w * h * l;
      if (expectedL > Integer.MAX_VALUE) throw new IllegalStateException("Schem too big: " + expectedL);
      int expected = (int) expectedL;

      Map<Integer, BlockState> stateByIndex = new HashMap<>();
      int maxPaletteIndex = 0;
      for (String key : paletteTag.keySet()) {
        int idx = paletteTag.getInt(key).orElseThrow();
        BlockState parsedState = parseStateString(key);
        stateByIndex.put(idx, parsedState);
        if (idx > maxPaletteIndex) maxPaletteIndex = idx;
      }

      int[] indices = decodeVarIntArray(dataBytes);
      if (indices.length < expected) {
        // Some Sponge-like payloads store Blocks/Data as classic 1-byte-per-block byte array.
        if (maxPaletteIndex <= 255 && dataBytes.length == expected) {
          indices = new int[expected];
          for (int i = 0; i < expected; i++) {
            indices[i] = dataBytes[i] & 0xFF;
          }
        } else {
          throw new IllegalStateException("Blocks/Data too small (" + indices.length + " < " + expected + ")");
        }
      }

      int initialCap = Math.max(16, Math.min(expected / 2, 1_000_000));
      List<BlockEntry> blocks = new ArrayList<>(initialCap);

      int i = 0;
      for (int y = 0; y < h; y++) {
        for (int z = 0; z < l; z++) {
          for (int x = 0; x < w; x++) {
            int pIdx = indices[i++];
            BlockState st = stateByIndex.getOrDefault(pIdx, Blocks.AIR.defaultBlockState());
            if (!st.isAir()) {
              blocks.add(new BlockEntry(new BlockPos(x, y, z), st));
            }
          }
        }
      }

      return new Schematic(w, h, l, blocks);
    }

    CompoundTag paletteTag = schematicTag.getCompound("Palette").orElseThrow(() -> new IllegalStateException("Missing Palette"));
    byte[] blockData = schematicTag.getByteArray("BlockData").orElseThrow(() -> new IllegalStateException("Missing BlockData"));

    Map<Integer, BlockState> stateByIndex = new HashMap<>();
    for (String key : paletteTag.keySet()) {
      int idx = paletteTag.getInt(key).orElseThrow();
      BlockState parsedState = parseStateString(key);
      stateByIndex.put(idx, parsedState);
    }

    int[] indices = decodeVarIntArray(blockData);

    long expectedL = 1L * w * h * l;
    if (expectedL > Integer.MAX_VALUE) throw new IllegalStateException("Schem too big: " + expectedL);
    int expected = (int) expectedL;

    if (indices.length < expected) {
      throw new IllegalStateException(
          "BlockData too small (" + indices.length + " < " + expected + ")");
    }

    int initialCap = Math.max(16, Math.min(expected / 2, 1_000_000));
    List<BlockEntry> blocks = new ArrayList<>(initialCap);

    int i = 0;
    for (int y = 0; y < h; y++) {
      for (int z = 0; z < l; z++) {
        for (int x = 0; x < w; x++) {
          int pIdx = indices[i++];
          BlockState st = stateByIndex.getOrDefault(pIdx, Blocks.AIR.defaultBlockState());
          if (st.isAir()) continue;
          blocks.add(new BlockEntry(new BlockPos(x, y, z), st));
        }
      }
    }

    return new Schematic(w, h, l, blocks);
  }

  private static Schematic loadLitematic(File f) throws Exception {
    CompoundTag root;
    try (FileInputStream in = new FileInputStream(f)) {
      root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
    }

    CompoundTag regions =
        root.getCompound("Regions").orElseThrow(() -> new IllegalStateException("Missing Regions"));
    if (regions.keySet().isEmpty()) throw new IllegalStateException("No Regions in litematic");

    String regionName = regions.keySet().iterator().next();
    CompoundTag region =
        regions.getCompound(regionName).orElseThrow(() -> new IllegalStateException("Missing Region: " + regionName));

    CompoundTag sizeTag = region.getCompound("Size").orElseThrow(() -> new IllegalStateException("Missing Size"));
    int sx = Math.abs(sizeTag.getInt("x").orElseThrow());
    int sy = Math.abs(sizeTag.getInt("y").orElseThrow());
    int sz = Math.abs(sizeTag.getInt("z").orElseThrow());
    if (sx == 0 || sy == 0 || sz == 0) {
      throw new IllegalStateException("Invalid litematic size: " + sx + "x" + sy + "x"
          + sz);
    }

    ListTag palette =
        region.getList("BlockStatePalette").orElseThrow(() -> new IllegalStateException("Missing BlockStatePalette"));
    List<BlockState> paletteStates = new ArrayList<>(palette.size());

    for (int i = 0; i < palette.size(); i++) {
      Optional<CompoundTag> opt = palette.get(i).asCompound();
      if (opt.isEmpty()) throw new IllegalStateException("Palette entry " + i + " is not a compound");
      CompoundTag entryTag = opt.get();
      Optional<String> nameOpt = entryTag.getString("Name");
      if (nameOpt.isEmpty()) throw new IllegalStateException("Palette entry " + i + " missing Name");
      String name = nameOpt.get();
      CompoundTag props = entryTag.getCompound("Properties").orElse(null);
      paletteStates.add(parseNameAndProps(name, props));
    }

    long[] blockStates =
        region.getLongArray("BlockStates").orElseThrow(() -> new IllegalStateException("Missing BlockStates"));

    int paletteSize = Math.max(1, paletteStates.size());

    int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));

    long totalL = 1L * sx * sy * sz;
    if (totalL > Integer.MAX_VALUE) throw new IllegalStateException("Litematic too big: " + totalL + " blocks");
    int total = (int) totalL;
    int initialCap = Math.max(16, Math.min(total / 2, 1_000_000));
    List<BlockEntry> blocks = new ArrayList<>(initialCap);
    for (int index = 0; index < total; index++) {
      int palIndex = getPacked(blockStates, index, bits);
      BlockState st = (palIndex >= 0 && palIndex < paletteStates.size())
          ? paletteStates.get(palIndex)
          : Blocks.AIR.defaultBlockState();
      if (st.isAir()) continue;

      int x = index % sx;
      int z = (index / sx) % sz;
      int y = index / (sx * sz);
      blocks.add(new BlockEntry(new BlockPos(x, y, z), st));
    }

    return new Schematic(sx, sy, sz, blocks);
  }

  private static BlockState parseStateString(String s) {
    String normalized = normalizeStateString(s);
    String lowered = normalized.toLowerCase(Locale.ROOT);
    if (looksLikeChainState(lowered)) {
      Identifier chainId = resolveCompatBlockId("minecraft:chain");
      if (chainId != null && BuiltInRegistries.BLOCK.containsKey(chainId)) {
        BlockState chainState = BuiltInRegistries.BLOCK.getValue(chainId).defaultBlockState();
        if (normalized.contains("[") && normalized.endsWith("]")) {
          String propsPart = normalized.substring(
              normalized.indexOf('[') + 1, normalized.length() - 1);
          CompoundTag props = new CompoundTag();
          if (!propsPart.isBlank()) {
            for (String kv : propsPart.split(",")) {
              String[] kvp = kv.split("=", 2);
              if (kvp.length != 2) continue;
              props.putString(kvp[0], kvp[1]);
            }
          }
          return applyProperties(chainState, props);
        }
        return chainState;
      }
    }

    String[] parts = normalized.split("\\[", 2);
    String rawId = parts[0] != null ? parts[0] : "";
    Identifier id = parseBlockIdentifier(rawId);

    Block block = (id == null) ? Blocks.AIR : BuiltInRegistries.BLOCK.containsKey(id)
        ? BuiltInRegistries.BLOCK.getValue(id)
        : Blocks.AIR;
    BlockState state = block.defaultBlockState();
    if (parts.length == 2) {
      String propsPart = parts[1];
      if (propsPart.endsWith("]")) propsPart = propsPart.substring(0, propsPart.length() - 1);
      CompoundTag props = new CompoundTag();
      if (!propsPart.isBlank()) {
        for (String kv : propsPart.split(",")) {
          String[] kvp = kv.split("=", 2);
          if (kvp.length != 2) continue;
          props.putString(kvp[0], kvp[1]);
        }
      }
      state = applyProperties(state, props);
    }
    return state;
  }

  private static String normalizeStateString(String s) {
    if (s == null || s.isBlank()) return "";
    String lowered = s.replace("\u0000", "")
        .replace("\uFEFF", "")
        .toLowerCase(Locale.ROOT)
        .strip();
    StringBuilder out = new StringBuilder(lowered.length());
    for (int i = 0; i < lowered.length(); i++) {
      char c = lowered.charAt(i);
      boolean allowed = (c >= 'a' && c <= 'z')
          || (c >= '0' && c <= '9')
          || c == '_'
          || c == ':'
          || c == '/'
          || c == '.'
          || c == '-'
          || c == '['
          || c == ']'
          || c == ','
          || c == '=';
      if (allowed) out.append(c);
    }
    return out.toString();
  }

  private static boolean looksLikeChainState(String lowered) {
    if (lowered == null || lowered.isBlank()) return false;
    if (lowered.equals("minecraft:chain") || lowered.startsWith("minecraft:chain[")) return true;
    return lowered.matches(
        ".*m[^a-z0-9]*i[^a-z0-9]*n[^a-z0-9]*e[^a-z0-9]*c[^a-z0-9]*r[^a-z0-9]*a[^a-z0-9]*f[^a-z0-9]*t[^a-z0-9]*:[^a-z0-9]*c[^a-z0-9]*h[^a-z0-9]*a[^a-z0-9]*i[^a-z0-9]*n(\\[.*)?");
  }

  private static Identifier parseBlockIdentifier(String rawId) {
    if (rawId == null) return null;
    String cleaned = rawId.replace("\u0000", "").strip().toLowerCase(Locale.ROOT);
    Identifier direct = Identifier.tryParse(cleaned);
    if (direct != null && BuiltInRegistries.BLOCK.containsKey(direct)) return direct;

    StringBuilder filtered = new StringBuilder(cleaned.length());
    for (int i = 0; i < cleaned.length(); i++) {
      char c = cleaned.charAt(i);
      boolean allowed = (c >= 'a' && c <= 'z')
          || (c >= '0' && c <= '9')
          || c == '_'
          || c == ':'
          || c == '/'
          || c == '.'
          || c == '-';
      if (allowed) filtered.append(c);
    }
    if (!filtered.toString().equals(cleaned)) {
      Identifier normalized = Identifier.tryParse(filtered.toString());
      if (normalized != null && BuiltInRegistries.BLOCK.containsKey(normalized)) {
        return normalized;
      }
    }

    if (cleaned.contains("minecraft") && cleaned.contains("chain")) {
      Identifier legacyChain = resolveCompatBlockId("minecraft:chain");
      if (legacyChain != null) return legacyChain;
    }

    return direct;
  }

  /**
   * Maps the legacy block id minecraft:chain to minecraft:iron_chain when only the latter exists,
   * so legacy ids from schematic files keep resolving to the current block.
   */
  private static Identifier resolveCompatBlockId(String rawId) {
    Identifier direct = Identifier.tryParse(rawId);
    if (direct != null && BuiltInRegistries.BLOCK.containsKey(direct)) {
      return direct;
    }

    if ("minecraft:chain".equals(rawId)) {
      Identifier renamed = Identifier.tryParse("minecraft:iron_chain");
      if (renamed != null && BuiltInRegistries.BLOCK.containsKey(renamed)) {
        return renamed;
      }
    }

    return direct;
  }

  private static BlockState parseNameAndProps(String name, CompoundTag props) {
    Identifier id = parseBlockIdentifier(name);
    Block block = (id == null) ? Blocks.AIR : BuiltInRegistries.BLOCK.containsKey(id)
        ? BuiltInRegistries.BLOCK.getValue(id)
        : Blocks.AIR;
    BlockState state = block.defaultBlockState();
    if (props != null) state = applyProperties(state, props);
    return state;
  }

  private static BlockState applyProperties(BlockState state, CompoundTag props) {
    if (props == null) return state;
    StateDefinition<Block, BlockState> stateDefinition = state.getBlock().getStateDefinition();
    for (String key : props.keySet()) {
      Property<?> prop = stateDefinition.getProperty(key);
      if (prop == null) continue;
      String val = props.getString(key).orElse(null);
      if (val == null) continue;
      state = setPropertyFromString(state, prop, val);
    }
    return state;
  }

  private static <T extends Comparable<T>> BlockState setPropertyFromString(BlockState state, Property<T> prop, String value) {
    Optional<T> parsed = prop.getValue(value);
    return parsed.map(t -> state.setValue(prop, t)).orElse(state);
  }

  private static int[] decodeVarIntArray(byte[] data) {
    int[] decoded = new int[Math.max(1, data.length / 2)];
    int count = 0;
    int i = 0;
    while (i < data.length) {
      int value = 0;
      int shift = 0;
      while (true) {
        if (i >= data.length) break;
        int b = data[i++] & 0xFF;
        value |= (b & 0x7F) << shift;
        if ((b & 0x80) == 0) break;
        shift += 7;
      }
      if (count >= decoded.length) {
        decoded = Arrays.copyOf(decoded, decoded.length * 2);
      }
      decoded[count++] = value;
    }
    return Arrays.copyOf(decoded, count);
  }

  private static int getIntAny(CompoundTag tag, String key) {
    return tag.getInt(key).orElse(0);
  }

  private static int getPacked(long[] data, int index, int bits) {
    long bitIndex = (long) index * bits;
    int startLong = (int) (bitIndex >>> 6);
    int startOffset = (int) (bitIndex & 63);
    long mask = (1L << bits) - 1L;

    long val = data[startLong] >>> startOffset;
    int endOffset = startOffset + bits;
    if (endOffset > 64) {
      val |= data[startLong + 1] << (64 - startOffset);
    }
    return (int) (val & mask);
  }
}
