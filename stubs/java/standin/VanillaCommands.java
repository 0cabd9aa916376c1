// Stand-in host (not the real game): the few vanilla-like commands a player needs to try the mod
// (/give, /setblock, /gamemode, /tp, /item replace block, /clear) and their small argument types.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class VanillaCommands {
    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("give")
                .then(Commands.argument("item", new ItemArg())
                        .executes(c -> give(c, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
        d.register(Commands.literal("setblock")
                .then(Commands.argument("x", new CoordArg()).then(Commands.argument("y", new CoordArg())
                        .then(Commands.argument("z", new CoordArg())
                                .then(Commands.argument("block", new BlockStateArg()).executes(VanillaCommands::setblock))))));
        d.register(Commands.literal("gamemode")
                .then(Commands.argument("mode", new GameModeArg()).executes(VanillaCommands::gamemode)));
        d.register(Commands.literal("tp")
                .then(Commands.argument("x", new CoordArg()).then(Commands.argument("y", new CoordArg())
                        .then(Commands.argument("z", new CoordArg()).executes(VanillaCommands::tp)))));
        var with = Commands.argument("item", new ItemArg())
                .executes(c -> replaceItem(c, 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 99))
                        .executes(c -> replaceItem(c, IntegerArgumentType.getInteger(c, "count"))));
        d.register(Commands.literal("item").then(Commands.literal("replace").then(Commands.literal("block")
                .then(Commands.argument("x", new CoordArg()).then(Commands.argument("y", new CoordArg())
                        .then(Commands.argument("z", new CoordArg()).then(Commands.argument("slot", new SlotArg())
                                .then(Commands.literal("with").then(with)))))))));
        d.register(Commands.literal("clear").executes(VanillaCommands::clear));
    }

    // ---- commands ----

    private static int give(CommandContext<CommandSourceStack> c, int count) {
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) return fail(c, "A player is required to run this command here");
        Item item = c.getArgument("item", Item.class);
        String name = bracketName(new ItemStack(item));
        int max = item.getDefaultMaxStackSize();
        if (count > max * 100) return fail(c, "Can't give more than " + (max * 100) + " of " + name);
        int left = count;
        while (left > 0) {
            int n = Math.min(max, left);
            left -= n;
            ItemStack stack = new ItemStack(item, n);
            player.getInventory().add(stack);
            if (!stack.isEmpty()) player.drop(stack, false);
        }
        player.getInventory().setChanged();
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " " + name + " to " + player.getName().getString()), true);
        return count;
    }

    private static int setblock(CommandContext<CommandSourceStack> c) {
        BlockPos pos = blockPos(c);
        ServerLevel level = c.getSource().getLevel();
        if (pos.getY() < level.getMinY() || pos.getY() >= level.getMinY() + level.getHeight())
            return fail(c, "Cannot place block outside the world");
        BlockState state = c.getArgument("block", BlockState.class);
        if (!level.setBlock(pos, state, 3)) return fail(c, "Could not set the block");
        c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.toShortString()), true);
        return 1;
    }

    private static int gamemode(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) return fail(c, "A player is required to run this command here");
        GameType mode = c.getArgument("mode", GameType.class);
        if (player.gameMode.getGameModeForPlayer() == mode) return 0; // vanilla says nothing then
        player.setGameMode(mode);
        String n = mode.getName();
        String shown = Character.toUpperCase(n.charAt(0)) + n.substring(1) + " Mode";
        c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + shown), true);
        return 1;
    }

    private static int tp(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) return fail(c, "A player is required to run this command here");
        double x = c.getArgument("x", Coord.class).exact(player.getX(), true);
        double y = c.getArgument("y", Coord.class).exact(player.getY(), false);
        double z = c.getArgument("z", Coord.class).exact(player.getZ(), true);
        player.setPos(x, y, z);
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + player.getName().getString() + " to " + x + ", " + y + ", " + z), true);
        return 1;
    }

    private static int replaceItem(CommandContext<CommandSourceStack> c, int count) {
        BlockPos pos = blockPos(c);
        BlockEntity be = c.getSource().getLevel().getBlockEntity(pos);
        if (!(be instanceof Container container))
            return fail(c, "Target position " + pos.toShortString() + " is not a container");
        int slot = c.getArgument("slot", Integer.class);
        if (slot < 0 || slot >= container.getContainerSize()) return fail(c, "The target does not have slot container." + slot);
        ItemStack stack = new ItemStack(c.getArgument("item", Item.class), count);
        container.setItem(slot, stack);
        container.setChanged();
        c.getSource().sendSuccess(() -> Component.literal("Replaced a slot at " + pos.toShortString() + " with " + bracketName(stack)), true);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) return fail(c, "A player is required to run this command here");
        Inventory inv = player.getInventory();
        int removed = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) removed += inv.getItem(i).getCount();
        String name = player.getName().getString();
        if (removed == 0) return fail(c, "No items were found on player " + name);
        inv.clearContent();
        inv.setChanged();
        int total = removed;
        c.getSource().sendSuccess(() -> Component.literal("Removed " + total + " item(s) from player " + name), true);
        return removed;
    }

    private static int fail(CommandContext<CommandSourceStack> c, String message) {
        c.getSource().sendFailure(Component.literal(message));
        return 0;
    }

    private static String bracketName(ItemStack stack) {
        return "[" + stack.getHoverName().getString() + "]";
    }

    private static BlockPos blockPos(CommandContext<CommandSourceStack> c) {
        ServerPlayer p = c.getSource().getPlayer();
        return new BlockPos(c.getArgument("x", Coord.class).block(p == null ? 0 : p.getX()),
                c.getArgument("y", Coord.class).block(p == null ? 0 : p.getY()),
                c.getArgument("z", Coord.class).block(p == null ? 0 : p.getZ()));
    }

    // ---- argument types ----

    /** Reads up to the next space (block states hold ':', '[', '=' and ',', which Brigadier's unquoted strings do not). */
    static String token(StringReader r) {
        StringBuilder b = new StringBuilder();
        while (r.canRead() && r.peek() != ' ') {
            b.append(r.peek());
            r.skip();
        }
        return b.toString();
    }

    /** One coordinate: a number, or '~' / '~n' relative to the player. */
    public record Coord(boolean relative, double value, boolean decimal) {
        int block(double base) {
            return (int) Math.floor(relative ? base + value : value);
        }

        /** Like vanilla, a whole absolute x or z is moved to the block centre. */
        double exact(double base, boolean centre) {
            if (relative) return base + value;
            return centre && !decimal ? value + 0.5 : value;
        }
    }

    static final class CoordArg implements ArgumentType<Coord> {
        @Override
        public Coord parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            String t = token(r);
            boolean rel = t.startsWith("~");
            String num = rel ? t.substring(1) : t;
            if (rel && num.isEmpty()) return new Coord(true, 0, false);
            try {
                return new Coord(rel, Double.parseDouble(num), num.contains("."));
            } catch (NumberFormatException e) {
                r.setCursor(start);
                throw new CommandSyntaxException(t.isEmpty() ? "Expected a coordinate" : "Expected a coordinate, found '" + t + "'");
            }
        }
    }

    static final class ItemArg implements ArgumentType<Item> {
        @Override
        public Item parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            String t = token(r);
            Identifier id = Identifier.tryParse(t);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.getValue(id) == Items.AIR) {
                r.setCursor(start);
                throw new CommandSyntaxException("Unknown item '" + (id == null ? t : id.toString()) + "'");
            }
            return BuiltInRegistries.ITEM.getValue(id);
        }
    }

    /** A block with optional state, e.g. minecraft:oak_stairs[facing=east,half=top]. */
    static final class BlockStateArg implements ArgumentType<BlockState> {
        @Override
        public BlockState parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            String t = token(r);
            int br = t.indexOf('[');
            String idText = br < 0 ? t : t.substring(0, br);
            Identifier id = Identifier.tryParse(idText);
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                r.setCursor(start);
                throw new CommandSyntaxException("Unknown block type '" + (id == null ? idText : id.toString()) + "'");
            }
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            BlockState state = block.defaultBlockState();
            if (br < 0) return state;
            if (!t.endsWith("]")) throw new CommandSyntaxException("Expected closing ] for block state properties");
            String inner = t.substring(br + 1, t.length() - 1).trim();
            if (inner.isEmpty()) return state;
            StateDefinition<Block, BlockState> def = block.getStateDefinition();
            Set<String> seen = new HashSet<>();
            for (String pair : inner.split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) throw new CommandSyntaxException("Expected value for property '" + pair.trim() + "' on block " + id);
                String name = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
                Property<?> prop = def.getProperty(name);
                if (prop == null) throw new CommandSyntaxException("Block " + id + " does not have property '" + name + "'");
                if (!seen.add(name)) throw new CommandSyntaxException("Property '" + name + "' can only be set once for block " + id);
                state = with(state, prop, value, id);
            }
            return state;
        }

        private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value, Identifier id) throws CommandSyntaxException {
            Optional<T> v = p.getValue(value);
            if (v.isEmpty()) throw new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for " + p.getName() + " property");
            return s.setValue(p, v.get());
        }
    }

    static final class GameModeArg implements ArgumentType<GameType> {
        @Override
        public GameType parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            String t = token(r);
            GameType mode = GameType.byName(t);
            if (mode == null) {
                r.setCursor(start);
                throw new CommandSyntaxException("Unknown game mode: " + t);
            }
            return mode;
        }
    }

    /** container.N */
    static final class SlotArg implements ArgumentType<Integer> {
        @Override
        public Integer parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            String t = token(r);
            if (t.startsWith("container.")) {
                try {
                    int n = Integer.parseInt(t.substring("container.".length()));
                    if (n >= 0 && n <= 53) return n;
                } catch (NumberFormatException ignored) {
                }
            }
            r.setCursor(start);
            throw new CommandSyntaxException("Unknown slot '" + t + "'");
        }
    }
}
