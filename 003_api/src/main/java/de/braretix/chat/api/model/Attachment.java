/*
 * Holds an attachment's file data as a value that Jackson builds through the annotated
 * constructor; the fields are final and the getters return them as stored. Document id, version
 * id, filename and content type are required in the JSON, while size, image width and height and
 * the thumbnail flag may be absent. toString prints only the ids, filename and content type.
 */
package de.braretix.chat.api.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * The file of an attachment message: the drive document and its version, name, size, type and,
 * for images, width and height.
 */
@ParametersAreNonnullByDefault
public class Attachment {
	private final DriveDocumentId _documentId;
	private final DriveDocumentVersionId _documentVersionId;
	private final String _filename;
	private final long _size;
	private final String _contentType;
	/**
	 * Null when the JSON carries no width; the getter passes that null on, and the same holds for
	 * the height.
	 */
	@Nullable
	private final Integer _imageWidth;
	@Nullable
	private final Integer _imageHeight;
	private final boolean _hasThumbnail;

	/**
	 * A missing required property fails the read. A missing size or hasThumbnail becomes 0 or
	 * false, because these are primitives.
	 */
	@JsonCreator
	public Attachment(@JsonProperty(value = "documentId", required = true) final DriveDocumentId documentId,
	                  @JsonProperty(value = "documentVersionId", required = true) final DriveDocumentVersionId documentVersionId,
	                  @JsonProperty(value = "filename", required = true) final String filename,
	                  @JsonProperty("size") final long size,
	                  @JsonProperty(value = "contentType", required = true) final String contentType,
	                  @Nullable @JsonProperty("imageWidth") final Integer imageWidth,
	                  @Nullable @JsonProperty("imageHeight") final Integer imageHeight,
	                  @JsonProperty("hasThumbnail") final boolean hasThumbnail) {
		_documentId = documentId;
		_documentVersionId = documentVersionId;
		_filename = filename;
		_size = size;
		_contentType = contentType;
		_imageWidth = imageWidth;
		_imageHeight = imageHeight;
		_hasThumbnail = hasThumbnail;
	}

	@Nonnull
	public DriveDocumentId getDocumentId() {
		return _documentId;
	}

	@Nonnull
	public DriveDocumentVersionId getDocumentVersionId() {
		return _documentVersionId;
	}

	@Nonnull
	public String getFilename() {
		return _filename;
	}

	public long getSize() {
		return _size;
	}

	@Nonnull
	public String getContentType() {
		return _contentType;
	}

	@CheckForNull
	public Integer getImageWidth() {
		return _imageWidth;
	}

	@CheckForNull
	public Integer getImageHeight() {
		return _imageHeight;
	}

	/**
	 * The name starts with neither get nor is, so Jackson sees this method only through the
	 * annotation, which writes the flag as hasThumbnail.
	 */
	@JsonProperty("hasThumbnail")
	public boolean hasThumbnail() {
		return _hasThumbnail;
	}

	@Override
	public String toString() {
		// Size, image dimensions and the thumbnail flag are left out of this text.
		return MoreObjects.toStringHelper(this)
		                  .add("documentId", _documentId)
		                  .add("documentVersionId", _documentVersionId)
		                  .add("filename", _filename)
		                  .add("contentType", _contentType)
		                  .toString();
	}
}
