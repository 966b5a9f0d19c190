/*
 * Holds one chat in both directions: Jackson builds it from a request body through the annotated
 * constructor, and the two factories build it on the server for a multi-user or a one-on-one chat.
 * The constructor turns a missing title into an empty string and missing member and group sets
 * into empty immutable sets, so those getters never return null. Id, image, dates and teaser text
 * stay nullable.
 */
package de.braretix.chat.api.model;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

/**
 * A chat as the app shows it: its participants (user ids), user groups, title and read state. As
 * a request body (start or update a chat) the client sends id, type, title, participants and user
 * groups; the rest is ignored.
 */
@ParametersAreNonnullByDefault
public class Chat {
	private final String _id;
	private final ChatType _type;
	private final String _title;
	@Nullable
	private final ImageId _imageId;
	private final Set<String> _participants;
	private final Set<String> _deletedParticipants;
	private final Set<String> _userGroups;
	@Nullable
	private final DateTime _lastMessageDate;
	private final int _unreadCount;
	@Nullable
	private final DateTime _readDate;
	@Nullable
	private final String _teaserText;

	/**
	 * Only type is required, so a body without it fails to bind; a missing unreadCount binds as 0
	 * because the parameter is a primitive int.
	 */
	@JsonCreator
	public Chat(@Nullable @JsonProperty("id") final String id,
	            @JsonProperty(value = "type", required = true) final ChatType type,
	            @Nullable @JsonProperty("title") final String title,
	            @Nullable @JsonProperty("imageId") final ImageId imageId,
	            @Nullable @JsonProperty("participants") final Set<String> participants,
	            @Nullable @JsonProperty("deletedParticipants") final Set<String> deletedParticipants,
	            @Nullable @JsonProperty("userGroups") final Set<String> userGroups,
	            @Nullable @JsonProperty("lastMessageDate") final DateTime lastMessageDate,
	            @JsonProperty("unreadCount") final int unreadCount,
	            @Nullable @JsonProperty("readDate") final DateTime readDate,
	            @Nullable @JsonProperty("teaserText") final String teaserText) {
		_id = id;
		_type = type;
		// A null title becomes "", which keeps getTitle non-null as annotated.
		_title = title == null ? "" : title;
		_imageId = imageId;
		// Null sets become ImmutableSet.of(); a given set is stored as passed and not copied, so
		// later changes to the caller's set show through this chat.
		_participants = participants == null ? ImmutableSet.of() : participants;
		_deletedParticipants = deletedParticipants == null ? ImmutableSet.of() : deletedParticipants;
		_userGroups = userGroups == null ? ImmutableSet.of() : userGroups;
		_lastMessageDate = lastMessageDate;
		_unreadCount = unreadCount;
		_readDate = readDate;
		_teaserText = teaserText;
	}

	@Nonnull
	public static Chat multiUser(final String id, final String title, final Set<String> participants,
	                             final Set<String> deletedParticipants, final Set<String> userGroups,
	                             final DateTime lastMessageDate, final int unreadCount,
	                             @Nullable final DateTime readDate, @Nullable final String teaserText) {
		// A multi-user chat carries no image id, and its type is fixed to MULTI_USER_CHAT.
		return new Chat(id, ChatType.MULTI_USER_CHAT, title, null, participants, deletedParticipants, userGroups,
		                lastMessageDate, unreadCount, readDate, teaserText);
	}

	@Nonnull
	public static Chat oneOnOne(final String id, final String title, final ImageId imageId,
	                            final Set<String> participants, final Set<String> deletedParticipants,
	                            final DateTime lastMessageDate, final int unreadCount,
	                            @Nullable final DateTime readDate, @Nullable final String teaserText) {
		// A one-on-one chat always gets an empty user-group set, because the factory takes no
		// groups.
		return new Chat(id, ChatType.ONE_ON_ONE, title, imageId, participants, deletedParticipants,
		                ImmutableSet.of(), lastMessageDate, unreadCount, readDate, teaserText);
	}

	/**
	 * Null when the request body carried no id.
	 */
	@CheckForNull
	public String getId() {
		return _id;
	}

	@Nonnull
	public ChatType getType() {
		return _type;
	}

	@Nonnull
	public String getTitle() {
		return _title;
	}

	@CheckForNull
	public ImageId getImageId() {
		return _imageId;
	}

	@Nonnull
	public Set<String> getParticipants() {
		return _participants;
	}

	@Nonnull
	public Set<String> getDeletedParticipants() {
		return _deletedParticipants;
	}

	@Nonnull
	public Set<String> getUserGroups() {
		return _userGroups;
	}

	@CheckForNull
	public DateTime getLastMessageDate() {
		return _lastMessageDate;
	}

	public int getUnreadCount() {
		return _unreadCount;
	}

	@CheckForNull
	public DateTime getReadDate() {
		return _readDate;
	}

	@CheckForNull
	public String getTeaserText() {
		return _teaserText;
	}

	@Override
	public String toString() {
		// Leaves out image, dates, counts and teaser text, so log lines show only identity and
		// membership.
		return MoreObjects.toStringHelper(this)
		                  .add("id", _id)
		                  .add("type", _type)
		                  .add("title", _title)
		                  .add("participants", _participants)
		                  .add("userGroups", _userGroups)
		                  .toString();
	}
}
