package de.braretix.chat.config

import de.braretix.chat.business.MailService
import de.braretix.chat.model.ClusterPosition

import java.util.concurrent.ScheduledFuture

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.support.CronTrigger

@Configuration
class MailScheduler(
    private val taskScheduler: TaskScheduler,
    private val chatConfigProperties: ChatConfigProperties,
    private val mailService: MailService,
    @Value("\${service.cluster-position}")
    private val clusterPosition: ClusterPosition,
) {

    private var scheduledThread: ScheduledFuture<*>? = null

    init {
        if (clusterPosition == ClusterPosition.PRIMARY) {
            chatConfigProperties.addMailCronListener { startMailCron() }
            startMailCron()
        }
    }

    private fun startMailCron() {
        scheduledThread?.let {
            it.cancel(false)
            LOG.info("Active MailCron was canceled due to a Zookeeper change.")
        }

        val cronExpression = chatConfigProperties.mailCron
        if (cronExpression == null) {
            LOG.info("Cron expression is empty. MailCron won't be started.")
        } else {
            LOG.info("Starting MailCron with {}.", cronExpression)
            scheduledThread = schedule(taskScheduler, cronExpression) {
                LOG.info("Starting MailCron job...")
                val numberOfSentMails = mailService.sendUnreadChatMails()
                LOG.info("MailCron job finished. $numberOfSentMails mails were sent.")
            }
        }
    }

    private fun schedule(taskScheduler: TaskScheduler, cronExpression: String, task: Runnable): ScheduledFuture<*>? =
        try {
            taskScheduler.schedule(task, CronTrigger(cronExpression))
        } catch (e: IllegalArgumentException) {
            LOG.error("An illegal argument exception was raised. Make sure the supplied cron expression is valid.", e)
            null
        }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(MailScheduler::class.java)
    }
}
