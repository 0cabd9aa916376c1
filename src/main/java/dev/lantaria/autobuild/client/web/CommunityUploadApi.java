/*
 * Turns an upload into one JSON object built by string concatenation, escaping text through
 * AutoBuildWebLink.jsonEscape and base64-encoding the byte fields, then posts it to the upload
 * path with AutoBuildWebLink.postJson. It holds no state; each call is one request, and the future
 * it returns is postJson's.
 */
package dev.lantaria.autobuild.client.web;

import java.util.Base64;
import java.util.concurrent.CompletableFuture;

/**
 * Sends a build to the website's community library, where it waits for review. The request goes
 * to the linked server with the account token, through AutoBuildWebLink's JSON POST.
 */
public final class CommunityUploadApi {
    private CommunityUploadApi() {}

    /**
     * What the upload form collects. The screenshot is optional: an empty name and no bytes send
     * none.
     */
    public record Metadata(String name, String description, String category, String screenshotFileName, byte[] screenshotBytes) {}

    /**
     * Completes with the site's answer, or fails with its "error" text ("HTTP <code>" when it has
     * none), as postJson does. The schematic and screenshot travel as base64.
     */
    public static CompletableFuture<String> upload(String fileName, byte[] bytes, Metadata metadata) {
        Base64.Encoder b64 = Base64.getEncoder();
        // A null screenshot becomes an empty array, which encodes to an empty string, so the
        // screenshot field is always sent.
        byte[] screenshot = metadata.screenshotBytes() == null ? new byte[0] : metadata.screenshotBytes();
        // The token is read at call time, not stored. Base64 output uses only letters, digits,
        // '+', '/' and '=', so the two data fields need no escaping.
        String body = "{\"token\":\"" + AutoBuildWebLink.jsonEscape(AutoBuildWebLink.authToken())
                + "\",\"fileName\":\"" + AutoBuildWebLink.jsonEscape(fileName)
                + "\",\"data\":\"" + b64.encodeToString(bytes)
                + "\",\"name\":\"" + AutoBuildWebLink.jsonEscape(metadata.name())
                + "\",\"description\":\"" + AutoBuildWebLink.jsonEscape(metadata.description())
                + "\",\"category\":\"" + AutoBuildWebLink.jsonEscape(metadata.category())
                + "\",\"screenshotName\":\"" + AutoBuildWebLink.jsonEscape(metadata.screenshotFileName())
                + "\",\"screenshot\":\"" + b64.encodeToString(screenshot) + "\"}";
        return AutoBuildWebLink.postJson("/api/mod/upload", body);
    }
}
