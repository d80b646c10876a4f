/*
 * Runs as a Quartz job that calls genMonthlyReport.genLatestMonthlyReport once per firing and logs
 * start and end times around it.
 */
package demo.webauthn;


import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonthlyReportCronJob implements Job{
    private static final Logger logger = LoggerFactory.getLogger(MonthlyReportCronJob.class);
    @Override
    public void execute(JobExecutionContext args0) throws JobExecutionException {
        try{
            logger.error("MonthlyReportCronJob cron job begin time: {}", new Date().toString());
            genMonthlyReport.genLatestMonthlyReport();
            logger.error("MonthlyReportCronJob cron job end time: {}", new Date().toString());
        } catch (Exception e) {
            // Any Exception is swallowed here with only its message logged, so Quartz sees the run
            // as finished normally.
            logger.error("MonthlyReportCronJob cron job got error: {}", e.getMessage());
        }
    }
}
