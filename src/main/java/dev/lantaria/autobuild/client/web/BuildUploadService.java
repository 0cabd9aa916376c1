/*
 * Turns a schematic into a Prepared record of file name, bytes and validation result, from either
 * a local file or a selection exported by the game server. prepareFile works alone on a virtual
 * thread. The selection path takes two calls: prepareSelection sends the corners to the server,
 * and receiveSelection completes the request when the reply arrives. Callbacks run on whichever
 * thread finishes the work, not necessarily the client thread.
 */
package dev.lantaria.autobuild.client.web;

import dev.lantaria.autobuild.client.export.SelectionManager;
import dev.lantaria.autobuild.net.payload.export.PrepareSelectionUploadPayload;
import dev.lantaria.autobuild.net.payload.export.PreparedSelectionUploadPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class BuildUploadService {

    public record Prepared(String fileName, byte[] bytes, SchematicValidator.Result validation) {}

    /**
     * Only one selection request is pending at a time; a new prepareSelection replaces an earlier
     * unanswered callback.
     */
    private static BiConsumer<Prepared, Throwable> selectionCallback;

    private BuildUploadService() {}

    public static void prepareFile(Path path, BiConsumer<Prepared, Throwable> callback) {
        // Reading and validating happen off the calling thread; any failure, including a missing
        // file, reaches the callback as the error argument.
        Thread.ofVirtual().start(() -> {
            try {
                byte[] bytes = Files.readAllBytes(path);
                callback.accept(new Prepared(
                        path.getFileName().toString(),
                        bytes,
                        SchematicValidator.validate(path)
                ), null);
            } catch (Throwable error) {
                callback.accept(null, error);
            }
        });
    }

    public static void prepareSelection(BiConsumer<Prepared, Throwable> callback) {
        if (!SelectionManager.isComplete()) {
            callback.accept(null, new IllegalStateException("Set Pos1 and Pos2 first."));
            return;
        }
        // Checks that the server has registered the matching payload before sending anything.
        if (!ClientPlayNetworking.canSend(PrepareSelectionUploadPayload.ID)) {
            callback.accept(null, new IllegalStateException("The server needs the same AutoBuild version for selection uploads."));
            return;
        }
        // Stored before sending, so the reply can find it.
        selectionCallback = callback;
        ClientPlayNetworking.send(new PrepareSelectionUploadPayload(
                SelectionManager.getPos1(),
                SelectionManager.getPos2()
        ));
    }

    public static void receiveSelection(PreparedSelectionUploadPayload payload) {
        BiConsumer<Prepared, Throwable> callback = selectionCallback;
        // Taken and cleared in one step, so a duplicate or unrequested reply is ignored.
        selectionCallback = null;
        if (callback == null) return;
        // A non-blank error from the server fails the request without validating, on the caller's
        // thread.
        if (!payload.error().isBlank()) {
            callback.accept(null, new IllegalStateException(payload.error()));
            return;
        }
        Thread.ofVirtual().start(() -> {
            try {
                callback.accept(new Prepared(
                        payload.fileName(),
                        payload.bytes(),
                        SchematicValidator.validate(payload.bytes())
                ), null);
            } catch (Throwable error) {
                callback.accept(null, error);
            }
        });
    }
}
