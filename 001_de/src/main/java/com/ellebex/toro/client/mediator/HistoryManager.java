package com.ellebex.toro.client.mediator;

import com.ellebex.toro.account.presentation.ui.StartPageHandler;
import com.ellebex.toro.client.event.HistoryChangedEvent;
import com.ellebex.toro.client.ui.FourOhFourWidget;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AcceptsOneWidget;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.util.HistoryToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Follows the page's history token (the part after '#'): shows the page of its handler in the
 * content panel and sets the page title. Builds the tokens too.
 */
@ParametersAreNonnullByDefault
public class HistoryManager {

  /**
   * Both token building and token reading use this separator.
   */
  static final String SEPARATOR = "/";

  private HistoryHandlerForToken _handlers;
  private AcceptsOneWidget _content;
  private String _titleSuffix;
  private HistoryTokenState _currentState;

  /**
   * Shows the page of the current token, of the start page when there is none, and of every later
   * one.
   */
  public void start(final ClientFactoryImpl clientFactory, final AcceptsOneWidget content, final String titleSuffix) {
    _handlers = new HistoryHandlerForToken(clientFactory);
    _content = content;
    _titleSuffix = titleSuffix;
    // Registered before the empty token is replaced. replaceItem fires no event, so the first page
    // is shown only once, by the call below.
    History.addValueChangeHandler(event -> onHistoryChanged(clientFactory, event.getValue()));
    // Replacing rather than adding keeps the back button from returning to the empty token.
    if (History.getToken().isEmpty()) {
      History.replaceItem(StartPageHandler.token(), false);
    }
    onHistoryChanged(clientFactory, History.getToken());
  }

  private void onHistoryChanged(final ClientFactoryImpl clientFactory, final String token) {
    // "/chat/…", the form of the Connect router's links (search badges), is the token "chat/…"
    final String path = token.startsWith(SEPARATOR) ? token.substring(SEPARATOR.length()) : token;
    // A limit of -1 keeps trailing empty parts, so "settings/42/" gives [settings, 42, ""]. The
    // list is copied because the list from Arrays.asList cannot remove elements. split always
    // gives at least one element, so remove(0) is safe; an empty token gives [""].
    final List<String> parts = new ArrayList<>(Arrays.asList(path.split(SEPARATOR, -1)));
    final HistoryToken kind = HistoryToken.fromTokenId(parts.remove(0));
    final HistoryItemHandler handler = kind == null ? null : _handlers.get(kind);
    final List<Object> params = handler == null ? null : params(parts, handler);
    // Covers an unknown kind, a kind with no handler, and unreadable parameters. The state keeps
    // the raw parts, and the title is the bare suffix.
    if (params == null) {
      _currentState = new HistoryTokenState(token, null, parts);
      clientFactory.eventManager().handleEvent(new HistoryChangedEvent(_currentState));
      _content.setWidget(new FourOhFourWidget(clientFactory));
      Window.setTitle(_titleSuffix);
      return;
    }
    final HistoryTokenState state = new HistoryTokenState(token, kind, params);
    _currentState = state;
    // Fired before the widget exists, so listeners see the new state while the old page is still
    // shown.
    clientFactory.eventManager().handleEvent(new HistoryChangedEvent(state));
    // The title is reset to the bare suffix until the page gives its own.
    Window.setTitle(_titleSuffix);
    handler.getApp(kind, params, app -> handler.createWidget(clientFactory, state, widget -> {
      // a page that comes after the next token's is not shown
      if (state == _currentState) {
        _content.setWidget(widget);
      }
    }, title -> {
      if (state == _currentState) {
        // For the title "Settings" and the suffix "onx", this gives "Settings - onx".
        Window.setTitle(title + " - " + _titleSuffix);
      }
    }));
  }

  /** The token's parameters as the handler types them, or its default ones; null when unreadable. */
  @CheckForNull
  private static List<Object> params(final List<String> parts, final HistoryItemHandler handler) {
    final List<Object> params = new ArrayList<>();
    // Defaults apply only to a token with no parts, and only if the handler has some.
    if (parts.isEmpty() && handler.getDefaultParams() != null) {
      params.addAll(Arrays.asList(handler.getDefaultParams()));
      return params;
    }
    final String types = handler.getParamTypes();
    for (int i = 0; i < parts.size(); i++) {
      // Letters other than 'L', and positions past the last letter, stay Strings.
      if (types != null && i < types.length() && types.charAt(i) == 'L') {
        try {
          // Long.valueOf rejects "", "4.2" and values beyond the range of long. Any of these makes
          // the whole token unreadable.
          params.add(Long.valueOf(parts.get(i)));
        } catch (NumberFormatException e) {
          return null;
        }
      } else {
        params.add(parts.get(i));
      }
    }
    // For types "L": parts [] give null, [42] give [42L], and [42, x] give [42L, "x"].
    return types != null && params.size() < types.length() ? null : params;
  }

  /**
   * The token of the given kind with the given parameters.
   */
  @Nonnull
  public String createHistoryItem(final HistoryToken token, final Object... params) {
    final StringBuilder item = new StringBuilder(token.getTokenId());
    for (Object param : params) {
      // Each param is appended as its toString. One that contains the separator reads back as more
      // than one part.
      item.append(SEPARATOR).append(param);
    }
    return item.toString();
  }

  /** Shows the current token again. */
  public void refreshCurrentToken() {
    // This fires the value change for the current token, so its page is built anew.
    History.fireCurrentHistoryState();
  }

  @CheckForNull
  public HistoryTokenState getCurrentHistoryTokenState() {
    return _currentState;
  }
}
