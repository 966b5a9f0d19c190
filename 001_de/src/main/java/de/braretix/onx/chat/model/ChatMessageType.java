/*
 * Lists the eleven message kinds and maps each to one method of Transformer. Callers get a
 * per-kind result from type.transform(transformer, parameter) instead of writing a switch. Each
 * constant body calls exactly its own method and passes the parameter through unchanged.
 */
package de.braretix.onx.chat.model;

/**
 * The kinds of chat messages: what people wrote and what happened in the chat.
 */
public enum ChatMessageType {
  /**
   * Each body forwards to the method that matches by name, not by position. The interface lists
   * its methods in a different order, ending with transformDeletedChatMessage.
   */
  CHAT_MESSAGE {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformChatMessage(parameter);
    }
  },
  ADDED_TO_CONVERSATION {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformAddedToConversation(parameter);
    }
  },
  REMOVED_FROM_CONVERSATION {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformRemovedFromConversation(parameter);
    }
  },
  LEFT_CONVERSATION {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformLeftConversation(parameter);
    }
  },
  CONVERSATION_TITLE_CHANGED {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformConversationTitleChanged(parameter);
    }
  },
  CONVERSATION_CREATED {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformConversationCreated(parameter);
    }
  },
  CONVERSATION_DELETED {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformConversationDeleted(parameter);
    }
  },
  ATTACHMENT_CHAT_MESSAGE {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformAttachmentChatMessage(parameter);
    }
  },
  /**
   * For example, PERSON_DELETED.transform(t, p) returns whatever
   * t.transformPersonDeletedChatMessage(p) returns, including null.
   */
  PERSON_DELETED {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformPersonDeletedChatMessage(parameter);
    }
  },
  DELETED_CHAT_MESSAGE {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformDeletedChatMessage(parameter);
    }
  },
  USER_GROUP_DELETED {
    @Override
    public <R, P> R transform(final Transformer<R, P> transformer, final P parameter) {
      return transformer.transformUserGroupDeletedChatMessage(parameter);
    }
  };

  /**
   * Abstract, so the compiler forces every new constant to supply a body. R and P are chosen per
   * call, so one transformer can produce any result type.
   */
  public abstract <R, P> R transform(Transformer<R, P> transformer, P parameter);

  /** One method a message type. */
  public interface Transformer<R, P> {

    /**
     * Adding a kind needs both a constant above and a method here. After that, every
     * implementation of this interface must add that method too, or it no longer compiles.
     */
    R transformChatMessage(P parameter);

    R transformAddedToConversation(P parameter);

    R transformRemovedFromConversation(P parameter);

    R transformLeftConversation(P parameter);

    R transformConversationTitleChanged(P parameter);

    R transformConversationCreated(P parameter);

    R transformConversationDeleted(P parameter);

    R transformAttachmentChatMessage(P parameter);

    R transformPersonDeletedChatMessage(P parameter);

    R transformUserGroupDeletedChatMessage(P parameter);

    R transformDeletedChatMessage(P parameter);
  }
}
