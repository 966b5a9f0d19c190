/*
 * Metamodel for a message attachment. It holds file metadata, document references, optional image
 * dimensions and a link back to the owning message, and inherits the audit timestamps. Criteria
 * code joins through chatMessage or filters on the plain columns.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для вложения в сообщении чата в постоянном хранилище.
 */
@StaticMetamodel(DbChatMessageAttachment.class)
public abstract class DbChatMessageAttachment_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbChatMessageAttachment, java.lang.String> fileName;
	/**
	 * The size is a boxed Long, so a null check is possible in criteria predicates.
	 */
	public static volatile SingularAttribute<DbChatMessageAttachment, java.lang.Long> fileSize;
	/**
	 * The document and its version are both held as raw UUIDs rather than entity references, so
	 * they cannot be joined as attributes.
	 */
	public static volatile SingularAttribute<DbChatMessageAttachment, java.util.UUID> documentVersionId;
	/**
	 * Width and height are boxed Integers and can be tested for null, for example to tell image
	 * attachments from other files.
	 */
	public static volatile SingularAttribute<DbChatMessageAttachment, java.lang.Integer> width;
	public static volatile SingularAttribute<DbChatMessageAttachment, java.util.UUID> documentId;
	public static volatile SingularAttribute<DbChatMessageAttachment, java.util.UUID> id;
	public static volatile SingularAttribute<DbChatMessageAttachment, java.lang.String> mimeType;
	/**
	 * This single-valued link to DbChatMessage is the inverse side of DbChatMessage_.attachments
	 * and can be used as a join path from an attachment to its message.
	 */
	public static volatile SingularAttribute<DbChatMessageAttachment, DbChatMessage> chatMessage;
	public static volatile SingularAttribute<DbChatMessageAttachment, java.lang.Integer> height;

	public static final java.lang.String FILE_NAME = "fileName";
	public static final java.lang.String FILE_SIZE = "fileSize";
	public static final java.lang.String DOCUMENT_VERSION_ID = "documentVersionId";
	public static final java.lang.String WIDTH = "width";
	public static final java.lang.String DOCUMENT_ID = "documentId";
	public static final java.lang.String ID = "id";
	public static final java.lang.String MIME_TYPE = "mimeType";
	public static final java.lang.String CHAT_MESSAGE = "chatMessage";
	public static final java.lang.String HEIGHT = "height";

}
