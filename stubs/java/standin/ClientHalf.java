// Stand-in host (not the real game), client half: the Minecraft instance, client level and local player joined
// in-process to the host's server; client commands, connection events, and the client tick (sync, hit result, the
// vanilla attack/use keys with Fabric's interaction callbacks, Minecraft.tick(), keys held by :key).
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

final class ClientHalf {
    /**
     * One reach for every game mode, while the game lets survival players reach 4.5 blocks and
     * creative players 5.
     */
    private static final double REACH = 5.0;
    private static final InteractionHand MAIN = InteractionHand.MAIN_HAND;

    private final Consumer<String> out;
    private final Supplier<ServerPlayer> serverPlayer;
    final Minecraft mc;
    private final Dispatcher commands = new Dispatcher();
    private final FabricClientCommandSource source;
    // Keys held by :key -> ticks left.
    private final Map<KeyMapping, Integer> held = new ConcurrentHashMap<>();
    private volatile boolean connected;

    ClientHalf(Consumer<String> out, Supplier<ServerPlayer> serverPlayer, int guiWidth, int guiHeight) {
        this.out = out;
        this.serverPlayer = serverPlayer;
        mc = new Minecraft(guiWidth, guiHeight);
        mc.console = out;
        Util.openSink = out;
        // Mod keys live as long as the process; a new game starts with none pressed.
        for (KeyMapping k : KeyMapping.all()) {
            k.setDown(false);
            while (k.consumeClick()) {
            }
        }
        source = new FabricClientCommandSource() {
            public void sendFeedback(Component message) { out.accept("[client] " + message.getString()); }

            public void sendError(Component message) { sendFeedback(message); }

            public Minecraft getClient() { return mc; }

            public LocalPlayer getPlayer() { return mc.player; }
        };
    }

    void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext() {});
    }

    /** Payloads flow both ways from here on (the server's JOIN may already send some). */
    void connect() {
        connected = true;
        ClientPlayNetworking.serverSink = payload -> {
            ServerPlayer p = serverPlayer.get();
            if (p != null) ServerPlayNetworking.receive(p, payload);
        };
    }

    /** A payload from the server (decoded already); false if no client receiver took it. */
    boolean receive(CustomPacketPayload payload) {
        return connected && ClientPlayNetworking.receive(payload);
    }

    void join(ServerPlayer sp) {
        mc.level = new ClientLevel(sp.serverLevel());
        ClientPacketListener connection = new ClientPacketListener(command ->
                sp.getServer().getCommands().performPrefixedCommand(serverPlayer.get().createCommandSourceStack(), command));
        mc.player = new LocalPlayer(mc.level, sp.getGameProfile(), connection);
        sync(sp);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, mc);
    }

    void disconnect() {
        if (!connected) return;
        if (mc.player != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.player.connection, mc);
        mc.setScreen(null);
        connected = false;
        ClientPlayNetworking.serverSink = null;
    }

    /** Runs a "/..." line whose first word is one of the client's root commands; false if it is not one. */
    boolean runCommand(String line) {
        String cmd = line.substring(1);
        if (!commands.roots.contains(cmd.split(" ", 2)[0])) return false;
        try {
            commands.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            out.accept("[client] " + e.getMessage());
        } catch (RuntimeException e) {
            out.accept("[client] An unexpected error occurred trying to execute that command");
            e.printStackTrace();
        }
        return true;
    }

    /** Knows its root literals. */
    static final class Dispatcher extends CommandDispatcher<FabricClientCommandSource> {
        final Set<String> roots = new HashSet<>();

        @Override
        public LiteralCommandNode<FabricClientCommandSource> register(LiteralArgumentBuilder<FabricClientCommandSource> command) {
            LiteralCommandNode<FabricClientCommandSource> node = super.register(command);
            roots.add(node.getName());
            return node;
        }
    }

    /** Server -> client: position, look, inventory, held slot, game mode; client -> server: sneak and sprint. */
    void sync(ServerPlayer sp) {
        LocalPlayer lp = mc.player;
        if (lp == null || sp == null) return;
        lp.setPos(sp.getX(), sp.getY(), sp.getZ());
        lp.setYRot(sp.getYRot());
        lp.setXRot(sp.getXRot());
        Inventory from = sp.getInventory(), to = lp.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i).copy());
        to.selected = from.selected;
        lp.creative = sp.isCreative();
        sp.setShiftKeyDown(lp.isShiftKeyDown());
        sp.setSprinting(lp.isSprinting());
    }

    void tick() {
        ServerPlayer sp = serverPlayer.get();
        if (!connected || mc.player == null || sp == null) return;
        sync(sp);
        mc.hitResult = mc.player.pick(REACH, 1.0f, false);
        if (mc.screen == null) {
            while (mc.options.keyAttack.consumeClick()) attack(sp);
            while (mc.options.keyUse.consumeClick()) use(sp);
            sync(sp);
        }
        mc.tick();
        // A key held for n ticks is down through n client ticks.
        for (Map.Entry<KeyMapping, Integer> e : held.entrySet()) {
            if (e.getValue() > 1) {
                e.setValue(e.getValue() - 1);
            } else {
                e.getKey().setDown(false);
                held.remove(e.getKey());
            }
        }
    }

    private static boolean pass(InteractionResult r) {
        return InteractionResult.PASS.equals(r);
    }

    private BlockHitResult blockHit() {
        return mc.hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK ? b : null;
    }

    /** Left click: the callbacks on the client, then the server; if all pass, the block breaks. */
    private void attack(ServerPlayer sp) {
        BlockHitResult hit = blockHit();
        if (hit == null) return;
        BlockPos pos = hit.getBlockPos();
        ServerLevel level = sp.serverLevel();
        if (!pass(AttackBlockCallback.EVENT.invoker().interact(mc.player, mc.level, MAIN, pos, hit.getDirection()))) return;
        if (!pass(AttackBlockCallback.EVENT.invoker().interact(sp, level, MAIN, pos, hit.getDirection()))) return;
        if (level.getBlockState(pos).is(Blocks.BEDROCK) && !sp.isCreative()) return;
        // The block goes at the first click in every game mode, where the game makes a survival
        // player keep mining for the block's break time.
        level.destroyBlock(pos, !sp.isCreative());
    }

    /** Right click: use on the block (callbacks, then placing the held block), else the item. */
    private void use(ServerPlayer sp) {
        BlockHitResult hit = blockHit();
        ServerLevel level = sp.serverLevel();
        if (hit != null) {
            if (!pass(UseBlockCallback.EVENT.invoker().interact(mc.player, mc.level, MAIN, hit))) return;
            if (!pass(UseBlockCallback.EVENT.invoker().interact(sp, level, MAIN, hit))) return;
            if (place(sp, hit)) return;
        }
        if (pass(UseItemCallback.EVENT.invoker().interact(mc.player, mc.level, MAIN)))
            UseItemCallback.EVENT.invoker().interact(sp, level, MAIN);
    }

    /** The held block item against the face looked at (or into a replaceable block); survival pays one. */
    private static boolean place(ServerPlayer sp, BlockHitResult hit) {
        ItemStack stack = sp.getMainHandItem();
        if (!(stack.getItem() instanceof BlockItem item)) return false;
        ServerLevel level = sp.serverLevel();
        BlockPos pos = hit.getBlockPos();
        if (!replaceable(level.getBlockState(pos))) pos = pos.relative(hit.getDirection());
        if (!replaceable(level.getBlockState(pos))) return false;
        // Only the player's own two blocks are kept clear; the game refuses a placement whose
        // block would collide with any entity.
        BlockPos feet = sp.blockPosition();
        if (pos.equals(feet) || pos.equals(feet.above())) return false; // the player stands there
        BlockState state = item.getBlock().defaultBlockState();
        // Only a horizontal facing is set, opposite the player's direction; the game asks each
        // block for its placement state, which can set any of its properties.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, sp.getDirection().getOpposite());
        if (!state.canSurvive(level, pos) || !level.setBlock(pos, state, 3)) return false; // false also outside the world
        SoundType sound = state.getSoundType();
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        if (!sp.isCreative()) stack.shrink(1);
        return true;
    }

    /**
     * Only air, water and lava count as replaceable, while the game also places into blocks such
     * as short grass or snow layers.
     */
    private static boolean replaceable(BlockState s) {
        return s.isAir() || s.is(Blocks.WATER) || s.is(Blocks.LAVA);
    }

    /** Clicks and holds keys ("a+b": several at once); false on a bad name. With a screen open, keys go to it. */
    boolean press(String names, int ticks) {
        List<KeyMapping> keys = new ArrayList<>();
        for (String name : names.split("\\+")) {
            KeyMapping k = find(name);
            if (k == null) {
                StringBuilder all = new StringBuilder("use, attack, sneak, sprint");
                for (KeyMapping m : KeyMapping.all()) all.append(", ").append(m.getName());
                out.accept("[host] Unknown key " + name + "; keys: " + all);
                return false;
            }
            keys.add(k);
        }
        if (mc.screen != null) {
            for (KeyMapping k : keys) {
                if (k == mc.options.keyUse || k == mc.options.keyAttack) out.accept("[host] A screen is open: click it with :click or :clickat");
                else mc.screen.keyPressed(k.getKey());
            }
            return true;
        }
        for (KeyMapping k : keys) {
            k.click();
            k.setDown(true);
            held.merge(k, ticks, Math::max);
        }
        return true;
    }

    boolean holding() {
        return !held.isEmpty();
    }

    /** By name, or use/attack/sneak/sprint, or a unique name end ("rotate"), ignoring case. */
    private static KeyMapping find(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        KeyMapping k = KeyMapping.get(n.matches("use|attack|sneak|sprint") ? "key." + n : name);
        if (k != null) return k;
        List<KeyMapping> found = new ArrayList<>();
        for (KeyMapping m : KeyMapping.all()) {
            String mn = m.getName().toLowerCase(Locale.ROOT);
            if (mn.equals(n) || mn.endsWith("." + n)) found.add(m);
        }
        return found.size() == 1 ? found.get(0) : null;
    }
}
