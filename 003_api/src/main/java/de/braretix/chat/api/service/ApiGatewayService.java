/*
 * Declares the calls that reach the remote drive and people services. Four return the raw HTTP
 * response with a Resource body for an attachment, one returns a video URL as a string, and one
 * returns parsed people search results.
 */
package de.braretix.chat.api.service;

import de.braretix.chat.api.model.Attachment;
import de.braretix.chat.api.model.PeopleApiSearchResult;
import de.braretix.chat.api.model.SearchItemType;
import de.braretix.chat.api.model.ThumbnailSize;
import de.braretix.onx.container.shared.model.TenantId;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;

@ParametersAreNonnullByDefault
public interface ApiGatewayService {
    @Nonnull
    ResponseEntity<Resource> thumbnailImage(Attachment attachment, ThumbnailSize size);

    @Nonnull
    ResponseEntity<Resource> previewImage(Attachment attachment);

    @Nonnull
    ResponseEntity<Resource> videoStream(Attachment attachment);

    @Nonnull
    ResponseEntity<Resource> download(Attachment attachment);

    @Nonnull
    String unauthorizedVideoStreamUrl(Attachment attachment);

    /**
     * Query and types may be null; the implementation then leaves those filters out of the request
     * entirely.
     */
    @Nonnull
    PeopleApiSearchResult peopleSearchByName(
            TenantId tenantId,
            @Nullable String query,
            int offset,
            int limit,
            @Nullable List<SearchItemType> types
    );

}
