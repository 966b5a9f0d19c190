/*
 * Wraps the drive service's HTTP API. Uploads and copies go to a temporary area first, the
 * caller's callback then receives the resulting attachment data, and only afterwards are the
 * temporary files moved onto the target item. The same class also deletes files and builds
 * download, thumbnail, preview and video URLs. Internal upload, copy, move and delete calls use
 * driveFileUploadRestClient, while the video access token is fetched through apiGatewayRestClient.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.business.model.drive.DriveTempFile
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.PersistFilesException
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ImageSize
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.bodyOrNotFound
import de.braretix.chat.util.buildUri
import de.braretix.chat.util.createMultipartPayload

import java.net.URI
import java.util.UUID

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.multipart.MultipartFile

@Service
class DriveService(
    @Value("\${just.drive.api.url}") private val driveApiUrl: String,
    @Value("\${just.drive.internal}") private val driveInternalApiUrl: String,
    @Qualifier("apiGatewayRestClient") private val apiGatewayRestClient: RestClient,
    @Qualifier("driveFileUploadRestClient") private val driveFileUploadRestClient: RestClient,
) {

    /**
     * Built from the constructor value when the bean is created, so all three internal endpoints
     * share the same base URL.
     */
    private val persistTemporaryFilesUrl = "$driveInternalApiUrl/tmp/move"

    private val uploadTemporaryFilesUrl = "$driveInternalApiUrl/tmp/upload"

    private val copyFilesUrl = "$driveInternalApiUrl/tmp/copy"

    fun <T> uploadFiles(files: List<MultipartFile>, targetItemId: String, creator: ProfileId, callback: (List<DriveAttachment>) -> T): T {
        val tempFilesRefs = uploadTempFiles(files, creator)
        // Pairs upload results with input files by position, so the drive response must keep the
        // request order. zip stops at the shorter list: with 3 files and 2 results only 2
        // attachments are built, but persistFiles below still moves both temp ids.
        val driveAttachments = tempFilesRefs
            .zip(files) { tempFileDTO, file -> tempFileDTO.toDriveAttachment(file) }
        // The callback runs before the files are persisted. If it throws, persistFiles is never
        // called and the temporary files are left unmoved.
        val callbackResult = callback(driveAttachments)
        persistFiles(tempFilesRefs.map { it.id }.toSet(), targetItemId, creator)
        return callbackResult
    }

    fun <T> copyAttachments(
        attachments: List<ChatMessageAttachment>,
        targetItemId: String,
        creator: ProfileId,
        callback: (List<ChatMessageAttachment>) -> T
    ): T {
        // Maps each source document id to its temporary copy. Ids are sent as a set, so two
        // attachments pointing at the same document share one copy.
        val mapping = tempCopyDocuments(attachments.map { it.documentId })
            .map { (source, temp) -> DriveDocumentId(source) to DriveDocumentId(temp) }
            .toMap()
        // Each copy gets a fresh attachment id, and its version id reuses the temp document UUID.
        // An attachment whose document is absent from the response fails with
        // IllegalStateException before the callback runs.
        val copiedAttachments = attachments.map { attachment ->
            val tempFileId = mapping[attachment.documentId]
                ?: error("Missing mapping for document ID ${attachment.documentId}")

            attachment.copy(
                id = ChatMessageAttachmentId(UUID.randomUUID()),
                documentId = tempFileId,
                documentVersionId = DriveDocumentVersionId(tempFileId.value)
            )
        }
        val callbackResult = callback(copiedAttachments)
        // Moves every temp id the copy call returned, including any that no attachment referenced.
        persistFiles(mapping.values.map { it.value }.toSet(), targetItemId, creator)
        return callbackResult
    }

    fun deleteFiles(ids: List<DriveDocumentId>, deleter: ProfileId) {
        // Sends one DELETE per id in sequence; an empty list sends nothing. Because retrieve
        // throws on error statuses by default, the first failure stops the remaining deletions.
        ids.map { id -> "$driveInternalApiUrl/file/${id.value}/delete?deletingUser=${deleter.value}" }
            .forEach { driveFileUploadRestClient.delete().uri(it).retrieve().toBodilessEntity() }
    }

    fun downloadFileUrl(id: DriveDocumentId): String = "$driveApiUrl/documents/${id.value}/download"

    /**
     * Width and height from the ImageSize become query parameters on the thumbnail URL.
     */
    fun downloadFileThumbnailUri(id: DriveDocumentId, size: ImageSize): URI =
        "$driveApiUrl/previews/thumbnail/${id.value}".buildUri(mapOf("width" to size.width, "height" to size.height))

    fun downloadFilePreviewUrl(id: DriveDocumentId) = "$driveApiUrl/previews/previewImage/${id.value}/latest"

    fun getVideoStreamUrl(id: DriveDocumentId): String {
        return "$driveApiUrl/previews/embed/${id.value}/latest"
    }

    fun getUnauthorizedVideoUrl(id: DriveDocumentId): String {
        // The token is read as a raw String, so trim removes the surrounding double quotes of a
        // JSON string body. The returned path is relative, not prefixed with driveApiUrl.
        val accessToken = apiGatewayRestClient
            .get().uri("$driveApiUrl/previews/preview/${id.value}/accessToken").retrieve()
            .bodyOrNotFound<String>().trim('"')
        return "/drive/api/unauthenticated/previewVideoFile/$accessToken"
    }

    private fun uploadTempFiles(files: List<MultipartFile>, creator: ProfileId): List<DriveTempFile> {
        // Each file becomes a "files" part, and the owner id is added as one more form field.
        val postData = createMultipartPayload("files", files).apply {
            add("ownerId", creator.value)
        }
        return driveFileUploadRestClient.post()
            .uri(uploadTemporaryFilesUrl)
            .body(postData)
            .retrieve()
            .bodyOrNotFound()
    }

    /**
     * The response maps each source document UUID to its temporary copy's UUID.
     */
    private fun tempCopyDocuments(documents: List<DriveDocumentId>): Map<UUID, UUID> {
        return driveFileUploadRestClient.post()
            .uri(copyFilesUrl)
            .body(documents.map { it.value }.toSet())
            .retrieve()
            .bodyOrNotFound()
    }

    /**
     * Any non-2xx status becomes a PersistFilesException carrying the ids and the status code.
     */
    private fun persistFiles(idsToPersist: Set<UUID>, targetItemId: String, creator: ProfileId) {
        driveFileUploadRestClient
            .post()
            .uri(persistTemporaryFilesUrl)
            .body(mapOf("targetItemId" to targetItemId, "tempFileIds" to idsToPersist, "ownerId" to creator.value))
            .retrieve()
            .onStatus({ responseStatus -> !responseStatus.is2xxSuccessful }) { _, response ->
                throw PersistFilesException(idsToPersist, response.statusCode)
            }
            .toBodilessEntity()
    }

    companion object {
        /**
         * Reuses the temp file id as both document and version id. Height and width stay null when
         * getImageSize finds no image dimensions.
         */
        private fun DriveTempFile.toDriveAttachment(file: MultipartFile): DriveAttachment {
            val imageDimensions = ImageSize.getImageSize(file)

            return DriveAttachment(
                id = this.id,
                name = this.name,
                contentType = this.contentType,
                driveDocumentId = DriveDocumentId(this.id),
                driveDocumentVersionId = DriveDocumentVersionId(this.id),
                size = file.size,
                height = imageDimensions?.height,
                width = imageDimensions?.width,
            )
        }
    }
}
