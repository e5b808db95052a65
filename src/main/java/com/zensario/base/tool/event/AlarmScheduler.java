package com.zensario.base.tool.event;

import com.zensario.app.domain.Alarm;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailBody;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.logging.Logger;

/**
 * Scheduler that fires due alarms and notifies their creators.
 *
 * <p>On each run it loads all {@link Alarm} records with {@code scheduled} state whose
 * trigger time is less than or equal to the current time, and for each:
 *
 * <ol>
 *   <li>Resolves the creator user.</li>
 *   <li>Builds an event string: {@code "<alarm title> <formatted time>"}.</li>
 *   <li>Persists a new {@link Event} and sends an optional SMTP email
 *       (only when {@link com.zensario.base.domain.Preference#SMTP_HOST} is configured).</li>
 *   <li>Advances the alarm's repeat, or marks it {@code fired} when no
 *       further repeats remain.</li>
 * </ol>
 */
public class AlarmScheduler extends SafeTask {

    private static final Logger logger = Logger.getLogger(AlarmScheduler.class.getName());

    @Override
    protected final void execute() {
        logger.fine("alarm_scheduler_started");
        // Fire all scheduled alarms whose R_TIME has passed, then advance them or mark them fired.
        RequestContext.runInContext(() -> {
            // One timestamp serves both as the query cutoff and as the event time of every event
            // created in this run.
            Timestamp now = new Timestamp(System.currentTimeMillis());

            ModelQueries.findAll(Alarm.class, condition -> {
                condition.addEqual("R_STATE", AlarmState.SCHEDULED);
                condition.addLessOrEqual("R_TIME", now);
            }).forEach(alarm -> SqlTransaction.execute(() -> {
                // Without its creator the alarm cannot be delivered - discard it.
                User user = Users.findUser(alarm.getCreator());
                // Deleting here also removes the alarm from future runs, so an alarm whose creator
                // is gone never fires.
                if (user == null) {
                    alarm.delete();
                    return;
                }

                String alarmTitle = alarm.getTitle();
                // The time shown is the alarm's own scheduled time in the user's format, not the
                // moment it fired.
                String eventTitle = alarmTitle + " " + AppUtils.formatTimestampForUser(alarm.getTime(), user);

                Event event = new Event();
                event.setType(alarm.getType());
                event.setTitle(eventTitle);
                event.setUrl(alarm.getUrl());
                event.setEventTime(now);
                event.setTargetId(alarm.getSubject());
                event.setAccessor(user);
                event.save();

                // Mail is optional; the in-app event has already been saved whether or not mail is
                // sent.
                if (Preference.SMTP_HOST.configured()) {
                    Mail mail = new Mail();
                    mail.setRecipient(user.getEmail());
                    mail.setSubject(alarmTitle);
                    mail.setType(MailType.CUSTOMER_ALARM);
                    mail.setMessageBody(new MailBody(user.getLocale(), eventTitle, alarm.getUrl()));

                    new MailSender().send(mail);
                }

                // Advance to next repeat occurrence; if none remain, mark as fired
                if (!alarm.advanceRepeat()) {
                    alarm.setState(AlarmState.FIRED);
                }
                // Each alarm runs in its own transaction, so a failure on one does not roll back
                // alarms already handled.
                alarm.save();
            }));
        });

        logger.fine("alarm_scheduler_ended");
    }
}
