/*
 * Builds one chat connection service when the factory is constructed and returns that same
 * instance from every connection() call, so its remote proxy is set up only once per factory.
 */
package de.braretix.onx.conversation.presentation.client;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ChatClientFactoryImpl implements ChatClientFactory {

	private final ChatConnectionService _chatClientService;

	public ChatClientFactoryImpl() {
		_chatClientService = new ChatClientServiceImpl();
	}

	@Override
	public ChatConnectionService connection() {
		return _chatClientService;
	}

}
