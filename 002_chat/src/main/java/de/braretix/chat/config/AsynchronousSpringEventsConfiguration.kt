package de.braretix.chat.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.event.ApplicationEventMulticaster
import org.springframework.context.event.SimpleApplicationEventMulticaster
import org.springframework.core.task.SimpleAsyncTaskExecutor

/**
 * The Spring framework executes application events (SpringEvents) synchronously, meaning that during publication of
 * every event, the calling thread is blocked until each configured event listener has finished its processing.
 *
 * Using this configuration flattens the event handling by creating a SimpleAsyncTaskExecutor and passing it on to a
 * ApplicationEventMulticaster.
 */
@Configuration
class AsynchronousSpringEventsConfiguration {

    @Bean
    fun applicationEventMulticaster(): ApplicationEventMulticaster {
        val eventMulticaster = SimpleApplicationEventMulticaster()
        // Each event gets a new thread from this executor with no pooling or bound, so publishers
        // never wait for listeners and listener exceptions do not reach the publisher.
        eventMulticaster.setTaskExecutor(SimpleAsyncTaskExecutor())
        return eventMulticaster
    }
}
