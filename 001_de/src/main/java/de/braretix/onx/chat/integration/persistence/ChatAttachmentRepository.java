/*
 * Stores a chat file with two calls to the drive service at the configured internal URL. The first
 * is a multipart POST to /tmp/upload, owned by the sender's profile id. The second is a POST to
 * /tmp/move into the item "CHAT,<conversation id>". The id of the first temporary file returned
 * becomes both ids of the resulting ChatAttachment, next to the file's name, byte count and
 * content type, plus width and height for images ImageIO can read. rollbackByDocumentId removes
 * such a file again through the same service.
 */
package de.braretix.onx.chat.integration.persistence;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Repository;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import com.ellebex.toro.common.shared.model.ServiceException;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.chat.model.ChatAttachment;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * Keeps the files of chats as drive documents of the chat: a file is uploaded to the drive service
 * as a temporary file and then moved into the chat's item, keeping its id, which is both the
 * document's and its only version's id.
 */
@Repository
@ParametersAreNonnullByDefault
public class ChatAttachmentRepository {

  private static final String OCTET_STREAM = "application/octet-stream";
  /** The web app itself, as the user who deletes a file that no message took. */
  private static final String SYSTEM_USER = "0";

  private final String _driveInternalUrl;
  private final RestTemplate _restTemplate = new RestTemplate();

  public ChatAttachmentRepository(@Value("${just.drive.internal.url}") final String driveInternalUrl) {
    _driveInternalUrl = driveInternalUrl;
  }

  @Nonnull
  public ChatAttachment persist(final ConversationId conversationId, final MultipartFile file,
      final AuthorizationContext authCtx) {
    // The drive's ownerId is the sender's profile id as text, and it is sent with both the upload
    // and the move.
    final String owner = authCtx.getUserId().asProfileId().asString();
    final byte[] content;
    try {
      content = file.getBytes();
    } catch (IOException e) {
      // An unreadable upload is rethrown unchecked, before anything reaches the drive.
      throw new ServiceException(e);
    }
    // A null or blank original name, such as "   ", becomes "file". That name is sent as the
    // part's filename and kept in the attachment.
    final String filename = file.getOriginalFilename() == null || file.getOriginalFilename().isBlank()
        ? "file" : file.getOriginalFilename();
    final String contentType = file.getContentType() == null ? OCTET_STREAM : file.getContentType();

    final HttpHeaders partHeaders = new HttpHeaders();
    // parseMediaType throws InvalidMediaTypeException for a malformed content type, which also
    // happens before any upload.
    partHeaders.setContentType(MediaType.parseMediaType(contentType));
    final MultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
    // getFilename is overridden so the multipart part's Content-Disposition carries a filename,
    // because a plain ByteArrayResource reports null.
    upload.add("files", new HttpEntity<>(new ByteArrayResource(content) {
      @Override
      public String getFilename() {
        return filename;
      }
    }, partHeaders));
    upload.add("ownerId", owner);
    final HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    final List<Map<String, String>> tempFiles = _restTemplate.exchange(_driveInternalUrl + "/tmp/upload",
        HttpMethod.POST, new HttpEntity<>(upload, headers),
        new ParameterizedTypeReference<List<Map<String, String>>>() { }).getBody();
    // Only the first returned file is used. An empty or missing body stops here, before the move.
    if (tempFiles == null || tempFiles.isEmpty()) {
      throw new ServiceException("The drive stored no file");
    }
    // If the first entry has no "id" key, documentId is null and List.of below throws
    // NullPointerException before the move is sent.
    final String documentId = tempFiles.get(0).get("id");
    _restTemplate.postForEntity(_driveInternalUrl + "/tmp/move", Map.of("targetItemId", "CHAT," + conversationId.asString(),
        "tempFileIds", List.of(documentId), "ownerId", owner), Void.class);

    // Only image/ types are decoded. ImageIO.read returns null for formats it cannot read, so an
    // image/svg+xml file gets null width and height, as does any non-image. An 800x600 image/png
    // of 2048 bytes yields (id, id, name, 2048, "image/png", 800, 600).
    final BufferedImage image = contentType.startsWith("image/") ? readImage(content) : null;
    return new ChatAttachment(documentId, documentId, filename, content.length, contentType,
        image == null ? null : image.getWidth(), image == null ? null : image.getHeight());
  }

  /** Deletes the stored file of a message that could not be created. */
  public void rollbackByDocumentId(final String documentId) {
    // Both values are filled into the URI template in order, so the id is encoded as a path
    // variable rather than pasted into the string.
    _restTemplate.delete(_driveInternalUrl + "/file/{id}/delete?deletingUser={user}", documentId, SYSTEM_USER);
  }

  /**
   * A read failure yields null, so a broken image still becomes an attachment, just without a
   * size.
   */
  private static BufferedImage readImage(final byte[] content) {
    try {
      return ImageIO.read(new ByteArrayInputStream(content));
    } catch (IOException e) {
      return null;
    }
  }
}
