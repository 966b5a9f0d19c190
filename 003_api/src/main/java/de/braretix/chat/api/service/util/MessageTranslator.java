/*
 * Turns chat messages into display text for the user of the authorization context, in that user's
 * locale. translate dispatches on the message type through the nested MessageTransformer. The
 * transformer checks that the message object has the class its type implies and then calls the
 * matching translate method; subclasses supply the text and attachment cases. System messages are
 * phrased from the current user's point of view, using "you" for that user and resolved names for
 * others. Participant changes name at most five participants, groups first, and report the rest as
 * a count.
 */
package de.braretix.chat.api.service.util;

import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.Sets.difference;
import static de.braretix.chat.api.service.util.Ids.userIdsFromProfileIds;
import static java.lang.String.format;
import static java.util.stream.Collectors.toList;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.chat.api.model.User;
import de.braretix.chat.api.service.ChatI18nService;
import de.braretix.chat.api.service.UserGroupMapper;
import de.braretix.chat.api.service.UserService;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.chat.model.AffectedParticipantsChatMessage;
import de.braretix.onx.chat.model.AttachmentChatMessage;
import de.braretix.onx.chat.model.ChatMessage;
import de.braretix.onx.chat.model.ChatMessageType;
import de.braretix.onx.chat.model.ConversationCreatedChatMessage;
import de.braretix.onx.chat.model.ConversationTitleChangedChatMessage;
import de.braretix.onx.chat.model.SenderLeftChatMessage;
import de.braretix.onx.chat.model.TextChatMessage;
import de.braretix.onx.usergroup.business.impl.UserGroupService;
import de.braretix.onx.usergroup.model.UserGroup;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class MessageTranslator {

    /**
     * Supplies the current user's id, locale and tenant for every phrase this class builds.
     */
    private final AuthorizationContext _authCtx;

    private final ChatI18nService _i18nService;

    private final UserService _userService;

    private final UserGroupService _userGroupService;

    private final UserGroupMapper _userGroupMapper;

    public MessageTranslator(AuthorizationContext authCtx, ChatI18nService i18nService, UserService userService,
            UserGroupService userGroupService, UserGroupMapper userGroupMapper) {
        _authCtx = authCtx;
        _i18nService = i18nService;
        _userService = userService;
        _userGroupService = userGroupService;
        _userGroupMapper = userGroupMapper;
    }

    /**
     * Returns null when the chosen translate method returned null. A message whose object does not
     * match its declared type ends in an IllegalArgumentException from the transformer.
     */
    public @CheckForNull String translate(ChatMessage message) {
        return message.getType()
            .transform(new MessageTransformer(this), message)
            .orElse(null);
    }

    /**
     * May return null, which translate passes on to its caller as null.
     */
    protected abstract @CheckForNull String translateChatMessage(TextChatMessage chatMessage);

    protected abstract @CheckForNull String translateAttachmentChatMessage(AttachmentChatMessage chatMessage);

    protected @Nonnull String translateAddedToConversation(AffectedParticipantsChatMessage addedToConversation) {
        return translateParticipantsModification(ChatI18nService.Modification.ADDED, addedToConversation);
    }

    protected @Nonnull String translateRemovedFromConversation(AffectedParticipantsChatMessage removedFromConversation) {
        return translateParticipantsModification(ChatI18nService.Modification.REMOVED, removedFromConversation);
    }

    /**
     * The staying-via-group flag goes unchanged into both phrasings, so either text can say that
     * the sender is still a member through a user group.
     */
    protected @Nonnull String translateLeftConversation(SenderLeftChatMessage leftConversation) {
        final boolean stayingViaUserGroup = leftConversation.getSenderIsStayingInUserGroup();
        return ChatMessages.isSender(leftConversation, currentUserId())
            ? _i18nService.youLeftTheChat(locale(), stayingViaUserGroup)
            : _i18nService.oneLeftTheChat(locale(), userName(_authCtx, leftConversation), stayingViaUserGroup);
    }

    protected @Nonnull String translateConversationTitleChanged(
            ConversationTitleChangedChatMessage conversationTitleChanged) {
        final String oldTitle = conversationTitleChanged.getOldTitle();
        final String newTitle = conversationTitleChanged.getNewTitle();
        return ChatMessages.isSender(conversationTitleChanged, currentUserId())
            ? _i18nService.youChangedTitle(locale(), oldTitle, newTitle)
            : _i18nService.someoneChangedTitle(locale(), userName(_authCtx, conversationTitleChanged), oldTitle,
                newTitle);
    }

    /**
     * A null title selects the phrasings without a title; otherwise the title is passed to the
     * chosen phrasing.
     */
    protected @Nonnull String translateConversationCreated(ConversationCreatedChatMessage conversationCreated) {
        final String title = conversationCreated.getTitle();
        if (title == null) {
            return ChatMessages.isSender(conversationCreated, currentUserId())
                ? _i18nService.youCreatedTheConversationWithoutTitle(locale())
                : _i18nService.someoneCreatedTheConversationWithoutTitle(locale(), userName(_authCtx,
                    conversationCreated));
        }

        return ChatMessages.isSender(conversationCreated, currentUserId())
            ? _i18nService.youCreatedTheConversation(locale(), title)
            : _i18nService.someoneCreatedTheConversation(locale(), userName(_authCtx, conversationCreated), title);
    }

    /**
     * Always names the sender through userName, with no separate phrasing for the current user,
     * and reads the locale directly from the context.
     */
    protected @Nonnull String translateConversationDeleted(ChatMessage conversationDeleted) {
        return _i18nService.chatWasDeleted(_authCtx.getLocale(), userName(_authCtx, conversationDeleted));
    }

    protected @Nonnull String translatePersonDeleted() {
        return _i18nService.deletedPersonWasRemovedFromChat(locale());
    }

    protected @Nonnull String translateUserGroupDeleted() {
        return _i18nService.deletedUserGroupWasRemovedFromChat(locale());
    }

    protected @Nonnull String translateDeletedMessage(ChatMessage deletedChatMessage) {
        return _i18nService.deletedMessage(locale());
    }

    /**
     * Picks up to five teaser participants, groups first, and chooses one of four phrasings.
     * Example: the current user and 7 other persons are affected, no groups, and the total count
     * is 8. No groups are taken, so the user limit is 5 and the teasers are the current user plus
     * 4 others. teaserCount is 5, so someAndNAdditionalWere reports 3 more.
     */
    protected @Nonnull String translateParticipantsModification(ChatI18nService.Modification modified,
            AffectedParticipantsChatMessage modificationMessage) {
        final String currentUserId = currentUserId();
        final boolean isCurrentUserAffected = isCurrentUserAffected(modificationMessage, currentUserId);
        final ImmutableSet<UserGroupId> teaserGroups = teaserGroupIds(modificationMessage, isCurrentUserAffected);
        final ImmutableSet<String> teaserUsers = teaserUserIds(modificationMessage, teaserGroups.size(),
            isCurrentUserAffected);

        long teaserCount = teaserGroups.size() + teaserUsers.size();
        // No teasers means the message listed neither affected groups nor affected persons; this
        // is rejected, and the whole message goes into the error text.
        if (teaserCount == 0) {
            throw new IllegalArgumentException(
                String.format("Unexpected number of affected participants: %s", modificationMessage));
        }

        Set<String> userIdsStayingViaUserGroups = userIdsFromProfileIds(
            modificationMessage.getRemovedPersonIdsStayingInUserGroups());
        // Can only be true when the current user is among those affected.
        boolean currentUserStaysViaUserGroups = isCurrentUserAffected
            && userIdsStayingViaUserGroups.contains(currentUserId);

        final List<String> names = teaserNames(teaserGroups, teaserUsers);
        final String author = authorName(modificationMessage);

        // With one teaser, the text is either "you were ..." for the current user or names one
        // other participant. The staying flag for that participant can only be true when the
        // teaser is a user, not a group.
        if (teaserCount == 1) {
            boolean affectedUserStaysViaUserGroups = !teaserUsers.isEmpty()
                && userIdsStayingViaUserGroups.contains(teaserUsers.asList()
                    .get(0));
            return isCurrentUserAffected
                ? _i18nService.youWere(modified, locale(), author, currentUserStaysViaUserGroups)
                : _i18nService.oneWas(modified, locale(), names.get(0), author, affectedUserStaysViaUserGroups);
        }

        // If the current user is one of those staying, some other user stays only when the set
        // holds more than one id; otherwise one id is enough. Example: staying ids {me, u2} with
        // me affected gives size 2 > 1, so true.
        boolean otherUsersStayingViaUserGroups = currentUserStaysViaUserGroups
            ? userIdsStayingViaUserGroups.size() > 1
            : userIdsStayingViaUserGroups.size() > 0;
        // Subtracts the named teasers from the message's total; zero means every affected
        // participant is already named.
        long additionalAffectedCount = modificationMessage.getTotalAffectedCount() - teaserCount;
        if (additionalAffectedCount == 0) {
            return _i18nService.someWere(modified, locale(), names, author, currentUserStaysViaUserGroups,
                otherUsersStayingViaUserGroups);
        }
        return _i18nService.someAndNAdditionalWere(modified, locale(), names, additionalAffectedCount, author,
            currentUserStaysViaUserGroups, otherUsersStayingViaUserGroups);
    }

    private @Nonnull ImmutableSet<UserGroupId> teaserGroupIds(AffectedParticipantsChatMessage modificationMessage,
            boolean isCurrentUserAffected) {
        // One slot is held back when the current user is affected, so that user can be listed.
        // Example: six groups are affected and so is the current user. Four groups are taken,
        // which leaves one user slot, and withCurrentUserFirst fills it with the current user
        // alone.
        final int limit = isCurrentUserAffected ? 4 : 5;

        return modificationMessage.getAllAffectedUserGroupIds()
            .stream()
            .limit(limit)
            .collect(toImmutableSet());
    }

    private @Nonnull ImmutableSet<String> teaserUserIds(AffectedParticipantsChatMessage modificationMessage,
            int groupTeaserCount, boolean isCurrentUserAffected) {
        final int limit = 5 - groupTeaserCount;
        // Groups fill all five slots, so no persons are named.
        if (limit == 0)
            return ImmutableSet.of();

        final Set<String> allAffectedUserIds = userIdsFromProfileIds(modificationMessage.getAllAffectedPersonIds());
        // Which other users become teasers depends on the iteration order of the set built from
        // the affected person ids.
        return isCurrentUserAffected ? withCurrentUserFirst(allAffectedUserIds, limit)
                : allAffectedUserIds.stream()
                    .limit(limit)
                    .collect(toImmutableSet());
    }

    /**
     * Puts the current user first and fills the remaining limit - 1 slots with other affected
     * users. The current user is filtered out of the rest so it takes only one slot. Example:
     * limit 1 yields just the current user.
     */
    private @Nonnull ImmutableSet<String> withCurrentUserFirst(Set<String> allAffectedUserIds, final int limit) {
        String currentUserId = currentUserId();
        final Stream<String> affectedUsersWithoutCurrentUser = allAffectedUserIds.stream()
            .filter(id -> !Objects.equals(id, currentUserId))
            .limit(limit - 1);

        return Stream.concat(Stream.of(currentUserId), affectedUsersWithoutCurrentUser)
            .collect(toImmutableSet());
    }

    /**
     * Compares string forms, because the current user is known here only by its string id.
     */
    private boolean isCurrentUserAffected(AffectedParticipantsChatMessage modificationMessage, String currentUserId) {
        final Set<String> affectedParticipantUserIds = userIdsFromProfileIds(
            modificationMessage.getAllAffectedPersonIds());
        return affectedParticipantUserIds.contains(currentUserId);
    }

    /**
     * Builds names in a fixed order: "you" first if the current user is a teaser user, then group
     * names, then other users' names. The current user is left out of the user lookup so that it
     * appears only as "you".
     */
    private @Nonnull List<String> teaserNames(Set<UserGroupId> groupIds, Set<String> userIds) {
        final String currentUserId = currentUserId();

        final List<UserGroup> groups = userGroups(groupIds);
        final boolean currentUserAffected = userIds.contains(currentUserId);
        final ImmutableSet<String> userIdsWithoutCurrentUser = userIds.stream()
            .filter(userId -> !Objects.equals(userId, currentUserId))
            .collect(toImmutableSet());
        // Names follow the order in which UserService returns the users.
        final Stream<String> userNames = _userService.users(_authCtx, userIdsWithoutCurrentUser)
            .stream()
            .map(user -> _i18nService.userName(locale(), user));
        Stream<String> currentUserName = currentUserAffected ? Stream.of(_i18nService.you(locale())) : Stream.empty();

        return Stream.of(currentUserName, userGroupNames(groups)
            .stream(),
            userNames)
            .flatMap(s -> s)
            .collect(toList());
    }

    /**
     * Requested groups that the service does not return are given a localized deleted-group
     * placeholder, so every requested id still yields a name. Found groups come first, in the
     * map's order, and placeholders follow.
     */
    private @Nonnull List<UserGroup> userGroups(Set<UserGroupId> userGroupIds) {
        ImmutableMap<UserGroupId, UserGroup> userGroupsByIds = _userGroupService
            .getUserGroupsByIds(ImmutableSet.copyOf(userGroupIds));

        ImmutableSet<UserGroupId> missingUserGroupIds = difference(userGroupIds, userGroupsByIds.keySet())
            .immutableCopy();

        List<UserGroup> result = new ArrayList<>(userGroupsByIds.values());
        missingUserGroupIds.forEach(userGroupId -> result.add(deletedUserGroup(userGroupId)));
        return result;
    }

    private @Nonnull UserGroup deletedUserGroup(UserGroupId userGroupId) {
        // Builds the placeholder group with the localized deleted-group label and the tenant of
        // the current context.
        return new UserGroup(userGroupId, _i18nService.deletedUserGroup(locale()), _authCtx.getTenantId(), false);
    }

    private @Nonnull List<String> userGroupNames(List<UserGroup> userGroups) {
        return userGroups.stream()
            .map(userGroup -> _userGroupMapper.userGroupName(locale(), userGroup))
            .collect(toList());
    }

    protected @Nonnull String locale() {
        return _authCtx.getLocale();
    }

    protected @Nonnull String currentUserId() {
        return Ids.userId(_authCtx.getUserId());
    }

    /**
     * Uses the dative "you" phrasing when the current user sent the message; otherwise it resolves
     * the sender's name.
     */
    private @Nonnull String authorName(ChatMessage modificationMessage) {
        return ChatMessages.isSender(modificationMessage, currentUserId()) ? _i18nService.youDative(_authCtx
            .getLocale())
                : userName(_authCtx, modificationMessage);
    }

    private @Nonnull String userName(AuthorizationContext authCtx, ChatMessage message) {
        final String userId = Ids.userId(message.getSentFrom());
        return userName(authCtx, userId);
    }

    /**
     * Looks up the user with the given context and formats the name in that context's locale;
     * subclasses can call it too.
     */
    protected @Nonnull String userName(AuthorizationContext authCtx, String userId) {
        User user = _userService.user(authCtx, userId);
        return _i18nService.userName(authCtx.getLocale(), user);
    }

    @ParametersAreNonnullByDefault
    private static class MessageTransformer implements ChatMessageType.Transformer<Optional<String>, ChatMessage> {

        private final MessageTranslator _translator;

        MessageTransformer(MessageTranslator translator) {
            _translator = translator;
        }

        @Override
        public @Nonnull Optional<String> transformChatMessage(ChatMessage chatMessage) {
            return translate(chatMessage, TextChatMessage.class, _translator::translateChatMessage);
        }

        @Override
        public @Nonnull Optional<String> transformAddedToConversation(ChatMessage addedToConversation) {
            return translate(addedToConversation, AffectedParticipantsChatMessage.class,
                _translator::translateAddedToConversation);
        }

        @Override
        public @Nonnull Optional<String> transformRemovedFromConversation(ChatMessage removedFromConversation) {
            return translate(removedFromConversation, AffectedParticipantsChatMessage.class,
                _translator::translateRemovedFromConversation);
        }

        @Override
        public @Nonnull Optional<String> transformLeftConversation(ChatMessage leftChat) {
            return translate(leftChat, SenderLeftChatMessage.class, _translator::translateLeftConversation);
        }

        @Override
        public @Nonnull Optional<String> transformConversationTitleChanged(ChatMessage conversationTitleChanged) {
            return translate(conversationTitleChanged, ConversationTitleChangedChatMessage.class,
                _translator::translateConversationTitleChanged);
        }

        @Override
        public @Nonnull Optional<String> transformConversationCreated(ChatMessage conversationCreated) {
            return translate(conversationCreated, ConversationCreatedChatMessage.class,
                _translator::translateConversationCreated);
        }

        @Override
        public @Nonnull Optional<String> transformConversationDeleted(ChatMessage conversationDeleted) {
            return translate(conversationDeleted, ChatMessage.class, _translator::translateConversationDeleted);
        }

        @Override
        public @Nonnull Optional<String> transformAttachmentChatMessage(ChatMessage message) {
            return translate(message, AttachmentChatMessage.class, _translator::translateAttachmentChatMessage);
        }

        @Override
        public @Nonnull Optional<String> transformPersonDeletedChatMessage(ChatMessage personDeletedChatMessage) {
            // The person-deleted and group-deleted texts ignore the message content; checking
            // against ChatMessage passes for any message.
            return translate(personDeletedChatMessage, ChatMessage.class, m -> _translator.translatePersonDeleted());
        }

        @Override
        public @Nonnull Optional<String> transformUserGroupDeletedChatMessage(
                ChatMessage userGroupDeletedChatMessage) {
            return translate(userGroupDeletedChatMessage, ChatMessage.class, m -> _translator.translateUserGroupDeleted());
        }

        @Override
        public @Nonnull Optional<String> transformDeletedChatMessage(ChatMessage deletedChatMessage) {
            return translate(deletedChatMessage, ChatMessage.class, _translator::translateDeletedMessage);
        }

        /**
         * Casts only after isInstance succeeds. A message whose type tag disagrees with its class
         * therefore fails here, with the type and the expected class in the error. A null result
         * from the translator becomes an empty Optional.
         */
        private @Nonnull <T extends ChatMessage> Optional<String> translate(ChatMessage message,
                Class<T> expectedMessageClass, Function<T, String> translateMessage) {
            if (expectedMessageClass.isInstance(message)) {
                T m = expectedMessageClass.cast(message);
                return Optional.ofNullable(translateMessage.apply(m));
            } else {
                throw new IllegalArgumentException(
                    format("Expected message with type %s to be an instance of %s: %s", message.getType(),
                        expectedMessageClass.getSimpleName(), message));
            }
        }

    }
}
