/*
 * Runs as a Quartz job that calls four statistics methods in a fixed order, logging start time,
 * each step's completion and end time.
 */
package demo.webauthn;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsCronJob implements Job {
    private static final Logger logger = LoggerFactory.getLogger(StatisticsCronJob.class);

    @Override
    public void execute(JobExecutionContext args0) throws JobExecutionException {
        try{
            logger.error("Statistics cron job begin time: {}", new Date().toString());
            // Steps run one after another in the same try block, so an exception in one skips all
            // later steps; the progress logs show which finished.
            statistics.dashboard_system_get();
            logger.error("all-time statistics done!");
            statistics.each_rp_statistics();
            logger.error("each_rp_statistics done!");
            statistics.customer_management();
            logger.error("customer_management done!");
            statistics.management_console_get();
            logger.error("management_console done!");
            logger.error("Statistics cron job end time: {}", new Date().toString());
        }catch (Exception e) {
            // Only the message is logged and nothing is rethrown, so Quartz never receives a
            // JobExecutionException from these steps.
            logger.error("Hourly cron task got error: {}", e.getMessage());
        }
    }
}
