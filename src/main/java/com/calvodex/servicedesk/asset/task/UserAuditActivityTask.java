/*
 * Creates the next month's user audit tables ahead of time. On each run it measures how far the
 * clock is from midnight on the first of next month, and acts only when five days or fewer remain.
 * It then builds a table name from the English short month name and the year, and creates the main
 * table and its advanced log table through UserAuditUtil. Each table is created only if a lookup
 * shows it missing, so repeated runs inside the window do nothing more.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAuditActivityTask implements Task {
    static Logger logger = Logger.getLogger(UserAuditActivityTask.class.getName());
    /** The clock the task reads the date from: the system's, which a test may set. */
    static Clock clock = Clock.systemDefaultZone();

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "UserAuditActivityTask execution started");
        try {
            // Adding a month before moving to day 1 lands on next month's first midnight; from
            // December the year rolls over too, so the name then carries the next year.
            LocalDateTime firstOfNextMonth = LocalDate.now(clock)
                    .plusMonths(1)
                    .withDayOfMonth(1)
                    .atStartOfDay();
            long firstOfNextMonthMillis = firstOfNextMonth.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long currentTimeMillis = clock.millis();
            // On the 27th of a 31-day month at noon, 4.5 days remain, so the tables get made; on
            // the 20th, 11.5 days remain and nothing happens.
            boolean isLessThan5Days = (firstOfNextMonthMillis-currentTimeMillis)<=TimeUnit.DAYS.toMillis(5);
            if (isLessThan5Days) {
                StringBuilder nextMonthTableNameSB = new StringBuilder();
                nextMonthTableNameSB.append("USERAUDITLOG_");

                // Locale.ENGLISH keeps the name the same on any server locale; February gives
                // "Feb", upper-cased to "FEB", so the name reads USERAUDITLOG_FEB_ followed by the
                // four-digit year.
                String abbreviatedMonth = firstOfNextMonth.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
                nextMonthTableNameSB.append(abbreviatedMonth.toUpperCase()).append("_");
                nextMonthTableNameSB.append(firstOfNextMonth.getYear());
                String nextMonthTableName = nextMonthTableNameSB.toString();
                // A null definition means the metadata knows no table of that name, which is the
                // only case that triggers creation.
                TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(nextMonthTableName);
                if (refTableDef == null) {
                    UserAuditUtil.getInstance().createUserAuditDynamicTable(nextMonthTableName);
                }
                // The advanced log table is checked on its own, so it is still created when only
                // the main table already exists.
                String advancedLogTableName = UserAuditUtil.getInstance().getAdvLogTableName(nextMonthTableName);
                if (!UserAuditUtil.getInstance().isTableExists(advancedLogTableName)) {
                    UserAuditUtil.getInstance().createUserAuditAdvanceLogTable(nextMonthTableName);
                }
            }
            logger.log(Level.INFO, "UserAuditActivityTask execution ended");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in UserAuditTableCreationTask executeTask method ", e);
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "UserAuditTableCreationTask Stopped");
    }

}
