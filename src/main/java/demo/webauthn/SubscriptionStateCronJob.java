/*
 * Runs as a Quartz job that calls subscriptionNotify.CheckSubscriptionState once per firing,
 * logging begin and end times.
 */
package demo.webauthn;


import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionStateCronJob implements Job{
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionStateCronJob.class);
    @Override
    public void execute(JobExecutionContext args0) throws JobExecutionException {
        try{
            logger.error("SubscriptionStateCronJob cron job begin time: {}", new Date().toString());
            subscriptionNotify.CheckSubscriptionState();
            logger.error("SubscriptionStateCronJob cron job end time: {}", new Date().toString());
        } catch (Exception e) {
            // Catches any Exception and logs only its message without rethrowing, so a failed
            // check does not surface to Quartz as a job failure.
            logger.error("SubscriptionStateCronJob cron job got error: {}", e.getMessage());
        }
    }
}
