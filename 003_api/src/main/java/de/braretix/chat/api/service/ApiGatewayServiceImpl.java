/*
 * Fetches attachment media and people search results from two remote HTTP APIs through one shared
 * RestOperations instance. Each public method checks the attachment where needed, builds a request
 * URL from the configured drive or people base URL plus an attachment ID or search values, and
 * sends a GET through a helper that funnels into wrapHttpErrors. HTTP status errors and empty
 * bodies both surface as ApiGatewayException carrying a status. Only the three constructor values
 * persist between calls.
 */
package de.braretix.chat.api.service;

import de.braretix.chat.api.model.Attachment;
import de.braretix.chat.api.model.PeopleApiSearchResult;
import de.braretix.chat.api.model.SearchItemType;
import de.braretix.chat.api.model.ThumbnailSize;
import de.braretix.chat.api.model.exception.ApiGatewayException;
import de.braretix.chat.api.model.exception.IllegalAttachmentException;
import de.braretix.chat.api.util.Attachments;
import de.braretix.chat.api.util.Strings;
import de.braretix.onx.container.shared.model.TenantId;

import java.net.URI;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@ParametersAreNonnullByDefault
public class ApiGatewayServiceImpl implements ApiGatewayService {
    /**
     * Both base URLs are used verbatim as prefixes, so a trailing slash here yields a double slash
     * in every built path.
     */
    private final String _driveApiUrl;
    private final String _peopleApiUrl;

    private final RestOperations _apiGatewayRestOperations;

    @Autowired
    public ApiGatewayServiceImpl(
            @Value("${just-drive.api.url}") final String driveApiUrl,
            @Value("${just-people.api.url}") final String peopleApiUrl,
            @Qualifier("apiGatewayRestOperations") final RestOperations apiGatewayRestOperations
    ) {
        _driveApiUrl = driveApiUrl;
        _peopleApiUrl = peopleApiUrl;
        _apiGatewayRestOperations = apiGatewayRestOperations;
    }

    @Override
    @Nonnull
    public ResponseEntity<Resource> thumbnailImage(final Attachment attachment, final ThumbnailSize size) {
        // Rejects the request before any network call when the attachment reports no thumbnail;
        // the message includes the attachment's string form.
        if (!attachment.hasThumbnail()) {
            throw new IllegalAttachmentException(String.format(
                "No thumbnail image available for attachment: %s", attachment
            ));
        }
        return sendGetResource(thumbnailImageUrl(attachment, size));
    }

    @Override
    @Nonnull
    public ResponseEntity<Resource> previewImage(final Attachment attachment) {
        return sendGetResource(previewImageUrl(attachment));
    }

    @Override
    @Nonnull
    public ResponseEntity<Resource> videoStream(final Attachment attachment) {
        // Only attachments that Attachments.isVideo accepts may be streamed; others fail fast with
        // their content type in the message.
        if (!Attachments.isVideo(attachment)) {
            throw new IllegalAttachmentException(String.format(
                "No video stream available for attachment with content type: %s", attachment.getContentType()
            ));
        }
        return sendGetResource(videoStreamUrl(attachment));
    }

    @Override
    @Nonnull
    public ResponseEntity<Resource> download(Attachment attachment) {
        return sendGetResource(downloadUrl(attachment));
    }

    @Nonnull
    @Override
    public String unauthorizedVideoStreamUrl(final Attachment attachment) {
        if (!Attachments.isVideo(attachment)) {
            throw new IllegalAttachmentException(String.format(
                "No video stream URL available for attachment with content type: %s", attachment.getContentType()
            ));
        }
        // Two steps: a GET to the drive API returns an access token as text, and that token is
        // placed into a path needing no authentication, so the caller gets a URL rather than the
        // video bytes.
        final String accessToken = sendGetString(videoStreamAccessToken(attachment));
        return unauthorizedVideoStreamUrl(accessToken);
    }

    @Nonnull
    @Override
    public PeopleApiSearchResult peopleSearchByName(
            final TenantId tenantId,
            @Nullable final String query,
            final int offset,
            final int limit,
            @Nullable final List<SearchItemType> types
    ) {
        // Building a URI separately lets the query text be encoded as a template variable instead
        // of being concatenated into a string URL.
        final URI uri = peopleSearchForNamesUri(tenantId, query, offset, limit, types);
        return sendGetObject(uri, PeopleApiSearchResult.class);
    }

    /**
     * Thumbnails are addressed by document ID, while preview, stream and download use the document
     * version ID. With base B, ID 42 and a 64 by 48 size the result is
     * B/previews/thumbnail/42?width=64&height=48.
     */
    @Nonnull
    private String thumbnailImageUrl(Attachment attachment, ThumbnailSize size) {
        return String.format(
                "%s/previews/thumbnail/%s?width=%s&height=%s",
                _driveApiUrl,
                attachment.getDocumentId().getId(),
                size.getWidth(),
                size.getHeight()
        );
    }

    @Nonnull
    private String previewImageUrl(Attachment attachment) {
        return String.format(
                "%s/previews/previewImage/%s",
                _driveApiUrl,
                attachment.getDocumentVersionId().getId()
        );
    }

    @Nonnull
    private String videoStreamUrl(Attachment attachment) {
        return String.format(
                "%s/previews/embed/%s",
                _driveApiUrl,
                attachment.getDocumentVersionId().getId()
        );
    }

    @Nonnull
    private String downloadUrl(Attachment attachment) {
        return String.format(
                "%s/documents/fileversion/%s/download",
                _driveApiUrl,
                attachment.getDocumentVersionId().getId()
        );
    }

    /**
     * The access token is requested per document ID, unlike videoStreamUrl, which uses the version
     * ID.
     */
    @Nonnull
    private String videoStreamAccessToken(Attachment attachment) {
        return String.format(
            "%s/previews/preview/%s/accessToken",
            _driveApiUrl,
            attachment.getDocumentId().getId()
        );
    }

    /**
     * Returns a host-relative path without the drive base URL; token abc gives
     * /drive/api/unauthenticated/previewVideoFile/abc.
     */
    @Nonnull
    private String unauthorizedVideoStreamUrl(String accessToken) {
        return String.format("/drive/api/unauthenticated/previewVideoFile/%s", accessToken);
    }

    @Nonnull
    private URI peopleSearchForNamesUri(
            TenantId tenantId,
            @Nullable String query,
            int offset,
            int limit,
            @Nullable List<SearchItemType> types
    ) {
        final UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(
                _peopleApiUrl + "/search/names"
        );

        // Tenant, offset and limit are sent on every search, including when offset or limit is
        // zero.
        uriBuilder.queryParam("tenantId", tenantId.asString());
        uriBuilder.queryParam("offset", offset);
        uriBuilder.queryParam("limit", limit);

        // A null query omits the parameter instead of sending an empty value; otherwise the
        // {query} placeholder is filled by buildAndExpand below.
        if (query != null) {
            uriBuilder.queryParam("query", "{query}");
        }

        // Each SearchItemType is translated to the people API's own type name before sending; a
        // null list omits the type parameter.
        if (types != null) {
            final List<String> peopleTypes = types.stream()
                    .map(SearchItemType::getPeopleItemType)
                    .collect(Collectors.toList());
            uriBuilder.queryParam("type", peopleTypes);
        }

        // encode() encodes the template, and the expanded query value is fully encoded, including
        // reserved characters such as '&', '=' and '+'.
        return uriBuilder.encode().buildAndExpand(query).toUri();
    }

    @Nonnull
    private ResponseEntity<Resource> sendGetResource(final String url) {
        // The full ResponseEntity keeps the remote status and headers alongside the Resource body
        // for the caller.
        return wrapHttpErrors(() -> _apiGatewayRestOperations.getForEntity(url, Resource.class));
    }

    @Nonnull
    private String sendGetString(final String url) {
        // The text body, already null-checked by wrapHttpErrors, is passed with a double-quote
        // character to Strings.removeSurrounding before being used as the token.
        final String response = wrapHttpErrors(() -> _apiGatewayRestOperations.getForObject(url, String.class));
        return Strings.removeSurrounding(response, "\"");
    }

    @Nonnull
    private <T> T sendGetObject(final URI uri, final Class<T> resultType) {
        return wrapHttpErrors(() -> _apiGatewayRestOperations.getForObject(uri, resultType));
    }

    /**
     * Normalises two failure paths into ApiGatewayException: HttpStatusCodeException keeps the
     * remote status, and a null result becomes NOT_FOUND. Any other exception, such as a
     * connection failure, propagates unchanged.
     */
    @Nonnull
    private static <R> R wrapHttpErrors(final Supplier<R> apiCall) {
        try {
            final R result = apiCall.get();
            // getForObject yields null for an empty body; mapping that to NOT_FOUND keeps the
            // non-null result every caller declares.
            if (result == null) {
                throw new ApiGatewayException("Received no response value from request", HttpStatus.NOT_FOUND);
            }
            return result;
        } catch (HttpStatusCodeException e) {
            throw new ApiGatewayException(e);
        }
    }
}
