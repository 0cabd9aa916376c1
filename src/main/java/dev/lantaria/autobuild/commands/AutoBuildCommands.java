/*
 * Registers the whole /autobuild command tree with Brigadier and maps each subcommand to a static
 * handler, passing the command source and any parsed argument. Registration goes through Fabric's
 * command registration event, so register() must run before the server builds its dispatcher, and
 * the lambda runs again each time the command tree is built. Apart from the unknown branch, each
 * executes lambda passes the handler's int return straight through as the command result. No
 * requires() check is attached, so any source may run these commands.
 */
package dev.lantaria.autobuild.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.lantaria.autobuild.commands.handlers.CmdBuild;
import dev.lantaria.autobuild.commands.handlers.CmdInfo;
import dev.lantaria.autobuild.commands.handlers.CmdList;
import dev.lantaria.autobuild.commands.handlers.CmdLoad;
import dev.lantaria.autobuild.commands.handlers.CmdMenu;
import dev.lantaria.autobuild.commands.handlers.CmdMissing;
import dev.lantaria.autobuild.commands.handlers.CmdPreview;
import dev.lantaria.autobuild.commands.handlers.CmdSelect;
import dev.lantaria.autobuild.commands.handlers.CmdSpeed;
import dev.lantaria.autobuild.commands.handlers.CmdTool;
import dev.lantaria.autobuild.commands.handlers.CmdUndo;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;

/**
 * Holds only the static register entry point; the private constructor keeps it from being
 * instantiated.
 */
public final class AutoBuildCommands {
    private AutoBuildCommands() {
    }

    /**
     * This only adds a listener; no command exists until the event fires and the lambda below
     * builds the tree.
     */
    public static void register() {
        // A literal that matches the next word shadows the greedy unknown argument, so "give" or
        // "loadweb" typed alone fails as an incomplete command instead of falling back to the
        // menu, since neither has an executes of its own. "give" followed by anything other than
        // previewtool or selectiontool is likewise a parse error. Because filename and file are
        // greedy, every later word goes into the one string handed to CmdSelect.export or CmdLoad.
        // The names passed to getString and getInteger must match the names given to
        // Commands.argument, or the lookup throws when the command runs.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The bare command, any unmatched text and "help" all open the overlay menu. Brigadier
            // prefers a matching literal, so the greedy "unknown" argument only catches input no
            // subcommand matches. "load" and "loadweb" take a greedy file argument, so paths with
            // spaces need no quoting. Bare "load", "undo", "preview" and "speed" print usage.
            // Brigadier rejects undo steps outside 1 to 50 and speed values outside 1 to 400
            // before the handlers run. "undo all" is a literal beside the number. Bare "export" opens
            // the selection menu; "export <filename>" writes the pos1/pos2 selection to a file.
            dispatcher.register(
                    Commands.literal("autobuild")
                            .executes(ctx -> CmdInfo.showInfo(ctx.getSource()))
                            .then(Commands.argument("unknown", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        // This branch returns 1 even when showInfo returns 0 for a
                                        // source that is not a player, whereas the bare command
                                        // passes showInfo's result through.
                                        CmdInfo.showInfo(ctx.getSource());
                                        return 1;
                                    }))
                            .then(Commands.literal("give")
                                    .then(Commands.literal("previewtool")
                                            .executes(ctx -> CmdTool.giveTool(ctx.getSource())))
                                    .then(Commands.literal("selectiontool")
                                            .executes(ctx -> CmdTool.giveSelectionWand(ctx.getSource()))))
                            .then(Commands.literal("menu")
                                    .executes(ctx -> CmdMenu.openMenu(ctx.getSource())))
                            .then(Commands.literal("pos1")
                                    .executes(ctx -> CmdSelect.pos1(ctx.getSource())))
                            .then(Commands.literal("pos2")
                                    .executes(ctx -> CmdSelect.pos2(ctx.getSource())))
                            .then(Commands.literal("export")
                                    .executes(ctx -> CmdSelect.openMenu(ctx.getSource()))
                                    .then(Commands.argument("filename", StringArgumentType.greedyString())
                                            .executes(ctx -> CmdSelect.export(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "filename")))))
                            .then(Commands.literal("list")
                                    .executes(ctx -> CmdList.listSchematics(ctx.getSource())))
                            .then(Commands.literal("load")
                                    .executes(ctx -> CmdLoad.usage(ctx.getSource()))
                                    .then(Commands.argument("file", StringArgumentType.greedyString())
                                            .executes(ctx -> CmdLoad.doLoad(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "file")))))
                            .then(Commands.literal("loadweb")
                                    .then(Commands.argument("file", StringArgumentType.greedyString())
                                            .executes(ctx -> CmdLoad.doLoadWeb(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "file")))))
                            .then(Commands.literal("start")
                                    .executes(ctx -> CmdBuild.startBuild(ctx.getSource())))
                            .then(Commands.literal("pause")
                                    .executes(ctx -> CmdBuild.pauseBuild(ctx.getSource())))
                            .then(Commands.literal("stop")
                                    .executes(ctx -> CmdBuild.stopBuild(ctx.getSource())))
                            .then(Commands.literal("unload")
                                    .executes(ctx -> CmdBuild.unloadSchematic(ctx.getSource())))
                            .then(Commands.literal("undo")
                                    .executes(ctx -> CmdUndo.usage(ctx.getSource()))
                                    .then(Commands.argument("steps", IntegerArgumentType.integer(1, 50))
                                            .executes(ctx -> CmdUndo.undoCmd(ctx.getSource(),
                                                    IntegerArgumentType.getInteger(ctx, "steps"))))
                                    .then(Commands.literal("all")
                                            .executes(ctx -> CmdUndo.undoAllCmd(ctx.getSource()))))
                            .then(Commands.literal("preview")
                                    .executes(ctx -> CmdPreview.usage(ctx.getSource()))
                                    .then(Commands.literal("on")
                                            .executes(ctx -> CmdPreview.setPreviewEnabled(ctx.getSource(), true)))
                                    .then(Commands.literal("off")
                                            .executes(ctx -> CmdPreview.setPreviewEnabled(ctx.getSource(), false))))
                            .then(Commands.literal("speed")
                                    .executes(ctx -> CmdSpeed.usage(ctx.getSource()))
                                    .then(Commands.argument("value", IntegerArgumentType.integer(1, 400))
                                            .executes(ctx -> CmdSpeed.setPasteSpeed(ctx.getSource(),
                                                    IntegerArgumentType.getInteger(ctx, "value")))))
                            .then(Commands.literal("materials")
                                    .executes(ctx -> CmdInfo.materials(ctx.getSource())))
                            .then(Commands.literal("missing")
                                    .executes(ctx -> CmdMissing.cmdMissing(ctx.getSource())))
                            .then(Commands.literal("help")
                                    .executes(ctx -> CmdInfo.showInfo(ctx.getSource())))
            );
        });
    }
}
