package de.braretix.onx.comments.presentation.client;

/**
 * The client factory of the comments.
 */
public class CommentClientFactory {
}
