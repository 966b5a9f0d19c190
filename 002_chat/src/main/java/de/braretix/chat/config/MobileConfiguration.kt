/*
 * Builds the mobile push beans: two send services of one class, one for APNs and one for FCM. Each
 * service gets its own REST client, its own single-thread task scheduler and a fresh
 * scheduled-notification repository, while they share the token service, the read-date service and
 * the clock. A shared encryption object is also exposed as a bean.
 */
package de.braretix.chat.config

import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.mobile.persistence.MobileScheduledPushNotificationRepository
import de.braretix.chat.mobile.service.JunoRestClientService
import de.braretix.chat.mobile.service.MobilePushNotificationSendService
import de.braretix.chat.mobile.service.MobilePushTokenService
import de.braretix.chat.mobile.util.MobilePushEncryption
import de.braretix.chat.mobile.util.mobilePushEncryption

import java.time.Clock

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler

@Configuration
class MobileConfiguration {

    /**
     * Several beans here share the types TaskScheduler and JunoRestClientService, so Spring
     * chooses among them by matching parameter names to bean names; renaming
     * mobileApnsTaskScheduler or junoApnsRestClient changes or breaks the wiring.
     */
    @Bean
    fun mobileApnsSendService(
        mobilePushTokenService: MobilePushTokenService,
        chatReadDateService: ChatReadDateService,
        junoApnsRestClient: JunoRestClientService,
        mobileApnsTaskScheduler: TaskScheduler,
        clock: Clock
    ): MobilePushNotificationSendService {
        // The repository is created here with new rather than injected, so each send service holds
        // its own instance.
        return MobilePushNotificationSendService(
            mobilePushTokenService,
            chatReadDateService,
            junoApnsRestClient,
            mobileApnsTaskScheduler,
            MobileScheduledPushNotificationRepository(),
            clock
        )
    }

    @Bean
    fun mobileFcmSendService(
        mobilePushTokenService: MobilePushTokenService,
        chatReadDateService: ChatReadDateService,
        junoFcmRestClient: JunoRestClientService,
        mobileFcmTaskScheduler: TaskScheduler,
        clock: Clock
    ): MobilePushNotificationSendService {
        return MobilePushNotificationSendService(
            mobilePushTokenService,
            chatReadDateService,
            junoFcmRestClient,
            mobileFcmTaskScheduler,
            MobileScheduledPushNotificationRepository(),
            clock
        )
    }

    @Bean
    fun mobileApnsTaskScheduler(): TaskScheduler {
        val taskScheduler = ThreadPoolTaskScheduler()
        // With a pool size of 1, this scheduler runs its tasks one at a time on a single thread,
        // apart from the FCM scheduler's thread.
        taskScheduler.poolSize = 1
        return taskScheduler
    }

    @Bean
    fun mobileFcmTaskScheduler(): TaskScheduler {
        val taskScheduler = ThreadPoolTaskScheduler()
        taskScheduler.poolSize = 1
        return taskScheduler
    }

    @Bean
    fun mobilePushEncryption(): MobilePushEncryption {
        // Returns the top-level mobilePushEncryption value itself, so the bean is that same
        // object.
        return mobilePushEncryption
    }
}
