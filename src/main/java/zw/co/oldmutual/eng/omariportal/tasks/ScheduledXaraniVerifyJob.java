/*
 * Runs two separate scheduled jobs that each ask a verification service to match all unmatched
 * personal details, logging a timestamped line before and after each run. Both jobs share one
 * static date formatter, and both services arrive through the constructor that Lombok generates.
 */
package zw.co.oldmutual.eng.omariportal.tasks;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import zw.co.oldmutual.eng.omariportal.services.impl.DirectVerificationService;
import zw.co.oldmutual.eng.omariportal.services.impl.XaraniVerificationService;

@Component
@AllArgsConstructor
public class ScheduledXaraniVerifyJob {

    private static final Logger  log = LoggerFactory.getLogger(ScheduledXaraniVerifyJob.class);

    private final XaraniVerificationService xaraniVerificationService;
    private final DirectVerificationService directVerificationService;

    /**
     * Formats day-month-year with 24-hour time to the second, used only for the start and end log
     * lines.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * fixedRate 30000 starts a run every 30 seconds, measured from the start of the previous run.
     */
    @Scheduled(fixedRate = 30000)
    public void matchAllUnmatchedPersonalDetails() {
        log.info("The XaraniVerificationService job started @ {}", dateFormat.format(new Date()));
        xaraniVerificationService.matchAllUnmatchedPersonalDetails();
        log.info("The XaraniVerificationService job ended @ {}", dateFormat.format(new Date()));
    }

    /**
     * Has the same 30-second rate but is scheduled separately, so the direct service runs apart
     * from the other job.
     */
    @Scheduled(fixedRate = 30000)
    public void matchAllUnmatchedPersonalDetailsDirect() {
        log.info("The DirectVerificationService job started @ {}", dateFormat.format(new Date()));
        directVerificationService.matchAllUnmatchedPersonalDetails();
        log.info("The DirectVerificationService job ended @ {}", dateFormat.format(new Date()));
    }

}
