/*
 * Implements TimeService by returning the chat time reported by the injected message service; no
 * local clock is read here, so each call goes to that service.
 */
package de.braretix.chat.api.service;

import de.braretix.onx.message.business.MessageService;

import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of time service using the onx service api.
 */
@Service
@ParametersAreNonnullByDefault
public class DatabaseTimeService implements TimeService {

  private final MessageService _messageService;

  @Autowired
  public DatabaseTimeService(MessageService messageService) {
    _messageService = messageService;
  }

  @Override
  public DateTime now() {
    return _messageService.getChatTime();
  }
}
