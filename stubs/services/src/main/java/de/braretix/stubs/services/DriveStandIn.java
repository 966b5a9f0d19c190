// Stands in for the drive service, as the chat service calls it (002_chat business/DriveService.kt over the
// RestClient beans driveFileUploadRestClient and apiGatewayRestClient of config/ApiGatewayConfiguration.kt):
//   just.drive.internal = http://localhost:<port>/internal
//     POST   /tmp/upload                 multipart parts "files" (one per file) + field "ownerId"
//                                        -> [{"id": uuid, "name": file name, "contentType": type}] (DriveTempFile), in order
//     POST   /tmp/copy                   [uuid of a document, ...] -> {"<document uuid>": "<temp copy uuid>", ...}
//     POST   /tmp/move                   {"targetItemId": "...", "tempFileIds": [uuid, ...], "ownerId": 42}: the temp
//                                        files become documents of the item, keeping their ids (= version ids)
//     DELETE /file/{id}/delete?deletingUser=42
//   just.drive.api.url = http://localhost:<port>/api (the user's Authorization / just-token headers are not checked)
//     GET /documents/{id}/download, /previews/thumbnail/{id}?width&height, /previews/previewImage/{id}/latest,
//     GET /previews/embed/{id}/latest, /previews/preview/{id}/accessToken (a JSON string) and the path the chat service
//     builds from that token, /unauthenticated/previewVideoFile/{token} (behind the gateway's /drive prefix);
//     the onx app's /documents/fileversion/{versionId}/download, /previews/previewImage/{versionId},
//     /previews/embed/{versionId} (a version id is the document id here: every document has one version).
// Files live in memory with name, content type, size, owner and item. Previews exist for images (scaled with ImageIO)
// and, for embed, for video and audio; other types have none (404). The Kafka topic just.items (chats as drive items,
// a tombstone deletes the item's files) is not read: this stand-in has no broker address.
// The onx web app's admin jobs (sync, syncPermissions, syncDocuments, reindex, historyCompaction) come in through
// POST /internal/admin/jobs/<job> and are listed at GET /internal/admin/jobs (http/AdminJobs).
package de.braretix.stubs.services;

import de.braretix.stubs.services.http.AdminJobs;
import de.braretix.stubs.services.http.HttpStandIn;
import de.braretix.stubs.services.http.HttpStandIn.Call;
import de.braretix.stubs.services.http.HttpStandIn.Failure;
import de.braretix.stubs.services.http.HttpStandIn.Reply;
import de.braretix.stubs.services.http.Multipart;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.imageio.ImageIO;

/** The drive service's temporary upload area and documents, with downloads and previews. */
@ParametersAreNonnullByDefault
public final class DriveStandIn implements AutoCloseable {

    private static final String UUID_REGEX = "([0-9a-fA-F-]{36})";
    private static final Duration TEMP_FILE_LIFETIME = Duration.ofDays(1);
    private static final Duration ACCESS_TOKEN_LIFETIME = Duration.ofHours(1);
    private static final int PREVIEW_SIZE = 1920;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpStandIn _http;
    /** Temp files (item null) and documents (item set), by id. */
    private final Map<UUID, StoredFile> _files = new ConcurrentHashMap<>();
    private final Map<String, AccessToken> _accessTokens = new ConcurrentHashMap<>();

    private DriveStandIn(int port) {
        _http = AdminJobs.addTo(HttpStandIn.create("drive stand-in", port))
                .route("POST", "/internal/tmp/upload", this::upload)
                .route("POST", "/internal/tmp/copy", this::copy)
                .route("POST", "/internal/tmp/move", this::move)
                .route("DELETE", "/internal/file/" + UUID_REGEX + "/delete", this::delete)
                .route("GET", "/api/documents/" + UUID_REGEX + "/download", call -> download(document(call)))
                .route("GET", "/api/documents/fileversion/" + UUID_REGEX + "/download", call -> download(document(call)))
                .route("GET", "/api/previews/thumbnail/" + UUID_REGEX, this::thumbnail)
                .route("GET", "/api/previews/previewImage/" + UUID_REGEX + "(?:/latest)?", call -> preview(document(call)))
                .route("GET", "/api/previews/embed/" + UUID_REGEX + "(?:/latest)?", call -> embed(document(call), call))
                .route("GET", "/api/previews/preview/" + UUID_REGEX + "/accessToken", this::accessToken)
                .route("GET", "/api/unauthenticated/previewVideoFile/([^/]+)", this::unauthenticatedVideo)
                .start();
    }

    @Nonnull
    public static DriveStandIn start(int port) {
        return new DriveStandIn(port);
    }

    public int port() {
        return _http.port();
    }

    @Override
    public void close() {
        _http.close();
    }

    private Reply upload(Call call) {
        dropExpiredTempFiles();
        final List<Multipart.Part> parts = call.parts();
        final Long ownerId = parts.stream().filter(part -> part.name().equals("ownerId")).findFirst()
                .map(part -> profileId(part.text())).orElseThrow(() -> new Failure(400, "Missing field ownerId"));
        final List<Map<String, Object>> tempFiles = new ArrayList<>();
        for (Multipart.Part part : parts) {
            if (part.name().equals("files")) {
                final String name = part.filename() == null || part.filename().isBlank() ? "file" : part.filename();
                final String contentType = part.contentType() == null ? "application/octet-stream" : part.contentType();
                final StoredFile file = new StoredFile(UUID.randomUUID(), name, contentType, part.content(), ownerId,
                        null, Instant.now());
                _files.put(file.id(), file);
                tempFiles.add(tempFileJson(file));
            }
        }
        if (tempFiles.isEmpty()) {
            throw new Failure(400, "No part named files");
        }
        return Reply.json(tempFiles);
    }

    private Reply copy(Call call) {
        final Set<UUID> sources = call.json(new TypeReference<Set<UUID>>() { });
        final Map<UUID, UUID> copies = new LinkedHashMap<>();
        synchronized (_files) {
            for (UUID source : sources) {
                if (!isDocument(_files.get(source))) {
                    throw new Failure(404, "No document " + source);
                }
            }
            for (UUID source : sources) {
                final StoredFile original = _files.get(source);
                final StoredFile copy = new StoredFile(UUID.randomUUID(), original.name(), original.contentType(),
                        original.content(), null, null, Instant.now());
                _files.put(copy.id(), copy);
                copies.put(source, copy.id());
            }
        }
        return Reply.json(copies);
    }

    private Reply move(Call call) {
        final JsonNode body = call.json(JsonNode.class);
        final String targetItemId = body.path("targetItemId").asText("");
        final Long ownerId = profileId(body.path("ownerId").asText(""));
        if (targetItemId.isBlank() || !body.path("tempFileIds").isArray()) {
            throw new Failure(400, "Expected targetItemId, tempFileIds and ownerId");
        }
        final List<UUID> ids = new ArrayList<>();
        body.path("tempFileIds").forEach(id -> ids.add(uuid(id.asText())));
        synchronized (_files) {
            for (UUID id : ids) {
                final StoredFile file = _files.get(id);
                if (file == null || file.itemId() != null) {
                    throw new Failure(404, "No temporary file " + id);
                }
                if (file.ownerId() != null && !file.ownerId().equals(ownerId)) {
                    throw new Failure(403, "Temporary file " + id + " belongs to another owner");
                }
            }
            for (UUID id : ids) {
                final StoredFile file = _files.get(id);
                _files.put(id, new StoredFile(id, file.name(), file.contentType(), file.content(), ownerId,
                        targetItemId, file.createdAt()));
            }
        }
        return Reply.noContent();
    }

    private Reply delete(Call call) {
        call.requiredQuery("deletingUser");
        final UUID id = uuid(call.path(1));
        if (_files.remove(id) == null) {
            throw new Failure(404, "No file " + id);
        }
        _accessTokens.values().removeIf(token -> token.documentId().equals(id));
        return Reply.noContent();
    }

    private static Reply download(StoredFile file) {
        return Reply.bytes(file.contentType(), file.content())
                .withHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(file.name(), StandardCharsets.UTF_8).replace("+", "%20"));
    }

    private Reply thumbnail(Call call) {
        final StoredFile file = document(call);
        final int width = call.intQuery("width", 0);
        final int height = call.intQuery("height", 0);
        if (width <= 0 || height <= 0) {
            throw new Failure(400, "width and height must be positive");
        }
        return scaledImage(file, width, height);
    }

    private static Reply preview(StoredFile file) {
        return scaledImage(file, PREVIEW_SIZE, PREVIEW_SIZE);
    }

    private static Reply embed(StoredFile file, Call call) {
        if (!file.contentType().startsWith("video/") && !file.contentType().startsWith("audio/")) {
            throw new Failure(404, "No video or audio preview for " + file.contentType());
        }
        return ranged(file, call.header("Range"));
    }

    private Reply accessToken(Call call) {
        final StoredFile file = document(call);
        final Instant now = Instant.now();
        _accessTokens.values().removeIf(token -> token.expiresAt().isBefore(now));
        final String token = UUID.randomUUID().toString().replace("-", "");
        _accessTokens.put(token, new AccessToken(file.id(), now.plus(ACCESS_TOKEN_LIFETIME)));
        return Reply.json(token);
    }

    private Reply unauthenticatedVideo(Call call) {
        final AccessToken token = _accessTokens.get(call.path(1));
        if (token == null || token.expiresAt().isBefore(Instant.now())) {
            throw new Failure(404, "Unknown or expired access token");
        }
        final StoredFile file = _files.get(token.documentId());
        if (!isDocument(file)) {
            throw new Failure(404, "The document is gone");
        }
        return embed(file, call);
    }

    /** The document (not temp file) named by the first path group. */
    @Nonnull
    private StoredFile document(Call call) {
        final UUID id = uuid(call.path(1));
        final StoredFile file = _files.get(id);
        if (!isDocument(file)) {
            throw new Failure(404, "No document " + id);
        }
        return file;
    }

    private void dropExpiredTempFiles() {
        final Instant oldest = Instant.now().minus(TEMP_FILE_LIFETIME);
        _files.values().removeIf(file -> file.itemId() == null && file.createdAt().isBefore(oldest));
    }

    private static boolean isDocument(@Nullable StoredFile file) {
        return file != null && file.itemId() != null;
    }

    private static Map<String, Object> tempFileJson(StoredFile file) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", file.id());
        json.put("name", file.name());
        json.put("contentType", file.contentType());
        return json;
    }

    /** The image scaled to fit width x height (never enlarged), as PNG; 404 for what ImageIO can't read. */
    private static Reply scaledImage(StoredFile file, int width, int height) {
        final BufferedImage image = readImage(file);
        if (image == null) {
            throw new Failure(404, "No image preview for " + file.contentType());
        }
        final double scale = Math.min(1.0, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        final int targetWidth = Math.max(1, (int) Math.round(image.getWidth() * scale));
        final int targetHeight = Math.max(1, (int) Math.round(image.getHeight() * scale));
        final BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, targetWidth, targetHeight, null);
        } finally {
            graphics.dispose();
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(scaled, "png", png);
        } catch (IOException e) {
            throw new Failure(500, "Cannot write the preview: " + e.getMessage());
        }
        return Reply.bytes("image/png", png.toByteArray());
    }

    @CheckForNull
    private static BufferedImage readImage(StoredFile file) {
        try {
            return ImageIO.read(new ByteArrayInputStream(file.content()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The whole content, or the one byte range asked for (players seek with it). */
    private static Reply ranged(StoredFile file, @Nullable String range) {
        final byte[] content = file.content();
        final Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher == null || !matcher.matches() || content.length == 0
                || matcher.group(1).isEmpty() && matcher.group(2).isEmpty()) {
            return Reply.bytes(file.contentType(), content).withHeader("Accept-Ranges", "bytes");
        }
        long first;
        long last;
        if (matcher.group(1).isEmpty()) {
            first = Math.max(0, content.length - Long.parseLong(matcher.group(2)));
            last = content.length - 1L;
        } else {
            first = Long.parseLong(matcher.group(1));
            last = matcher.group(2).isEmpty() ? content.length - 1L
                    : Math.min(Long.parseLong(matcher.group(2)), content.length - 1L);
        }
        if (first >= content.length || first > last) {
            return Reply.text(416, "Range not satisfiable").withHeader("Content-Range", "bytes */" + content.length);
        }
        return new Reply(206, file.contentType(), Arrays.copyOfRange(content, (int) first, (int) last + 1), Map.of())
                .withHeader("Accept-Ranges", "bytes")
                .withHeader("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
    }

    /** A profile id as the chat service sends it (its numeric value; a canonical "PROFILE,42" is taken too). */
    @Nonnull
    private static Long profileId(String value) {
        final String number = value.trim().toUpperCase(Locale.ROOT).startsWith("PROFILE,")
                ? value.trim().substring("PROFILE,".length()) : value.trim();
        try {
            return Long.valueOf(number);
        } catch (NumberFormatException e) {
            throw new Failure(400, "Not a profile id: " + value);
        }
    }

    @Nonnull
    private static UUID uuid(String value) {
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "Not a UUID: " + value);
        }
    }

    private record StoredFile(UUID id, String name, String contentType, byte[] content, @Nullable Long ownerId,
                              @Nullable String itemId, Instant createdAt) {
    }

    private record AccessToken(UUID documentId, Instant expiresAt) {
    }

}
