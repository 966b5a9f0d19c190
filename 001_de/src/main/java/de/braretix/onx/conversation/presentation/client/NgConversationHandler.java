/*
 * Routes history entries for the conversations app to the Angular chat app and builds history
 * tokens that point into it. One shared instance is bound to the Angular app name. createWidget
 * loads the Angular view only when the user may chat and the opticon chat is disabled. The static
 * token builders call the shared client factory's history manager with the CHAT token, an Angular
 * route name and key=value parameters separated by spaces.
 */
package de.braretix.onx.conversation.presentation.client;

import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.PageTitleCallback;
import com.ellebex.toro.client.ui.FourOhFourWidget;
import com.ellebex.toro.common.presentation.ui.AngularAppHistoryItemHandler;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.message.presentation.client.ChatNGMediator;
import de.braretix.onx.message.shared.model.ConversationId;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Angular-JS history handler for the {@link CoreApp#CONVERSATIONS} app.
 */
@ParametersAreNonnullByDefault
public final class NgConversationHandler extends AngularAppHistoryItemHandler {

	/**
	 * The constructor is private, so this is the only instance and the app name is bound once.
	 */
	public static final NgConversationHandler INSTANCE = new NgConversationHandler();

	public static final String NG_APP_NAME = "juco.ng.chatApp";


	private NgConversationHandler() {
		super(NG_APP_NAME);
	}

	@Override
	public Object[] getDefaultParams() {
		// The default route is the conversation view with an empty id, the same parameters
		// conversationToken produces for a null id.
		return new Object[] { "conversation", "id=" };
	}

	@Override
	public void getApp(HistoryToken token, List<?> params,
			Consumer<CoreApp> callback) {
		// Every token routed here belongs to the conversations app, whatever its parameters.
		callback.accept(CoreApp.CONVERSATIONS);
	}

	@Nonnull
	public static String conversationToken(@Nullable ConversationId id) {
		// A null id yields the bare parameter "id=" with no value, while a real id yields "id="
		// followed by that id.
		return ClientFactoryImpl.INSTANCE.historyManager()
				.createHistoryItem(HistoryToken.CHAT, "conversation",
						id != null ? "id=" + id.getId() : "id=");
	}

	@Nonnull
	public static String messageSearchToken(ConversationId id,
			@Nullable String query) {
		StringBuilder ngParams = new StringBuilder();
		// The id parameter always comes first, and query parameters are added only when a query is
		// given.
		ngParams.append("id=" + id.getId());
		if (query != null) {
			String escapedQuery = escapeNgParam(query);
			// The same escaped query is sent twice, once as query and once as chatQuery, each
			// preceded by a single space.
			ngParams.append(" ").append("query=").append(escapedQuery)
					.append(" ").append("chatQuery=").append(escapedQuery);
		}
		return ClientFactoryImpl.INSTANCE.historyManager()
				.createHistoryItem(HistoryToken.CHAT, "searchMessages",
						ngParams.toString());
	}

	@Nonnull
	private static String escapeNgParam(String param) {
		// Backslashes are doubled before spaces are escaped, so the backslash added in front of a
		// space is not itself doubled. For example, the text a b\c becomes a\ b\\c.
		return param.replace("\\", "\\\\").replace(" ", "\\ ");
	}

	@Override
	public void createWidget(ClientFactory clientFactory,
			HistoryTokenState state, HistoryItemHandler.WidgetCreatedCallback callback,
			PageTitleCallback titleCallback) {
		// Both conditions must hold for the Angular chat view to load. If the user may not chat,
		// or the opticon chat is enabled, the callback receives a 404 widget instead.
		if (ChatNGMediator.getInstance().isUserMayChat()
				&& !clientFactory.getHostPropertiesBean()
						.isChatOpticonEnabled()) {
			super.createWidget(clientFactory, state, callback, titleCallback);
		} else {
			callback.onWidgetCreated(new FourOhFourWidget(
					ClientFactoryImpl.INSTANCE));
		}
	}

}
