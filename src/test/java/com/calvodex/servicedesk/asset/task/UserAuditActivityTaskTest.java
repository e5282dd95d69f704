/*
 * Pins UserAuditActivityTask to fixed local times and runs it through the TaskScheduler to check
 * when next month's audit tables appear: not on the 26th, but on the 27th, together with the
 * advanced-log table. The task's static clock is shared, so it is reset after each test.
 */
package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.taskengine.TaskScheduler;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

class UserAuditActivityTaskTest extends ServerTestBase
{
	@AfterEach
	void systemClock()
	{
		UserAuditActivityTask.clock = Clock.systemDefaultZone();
	}

	private static void runAt(String time)
	{
		// The system zone is used both to turn the local time into an instant and as the clock's
		// zone, so the task sees exactly the given wall-clock time.
		UserAuditActivityTask.clock = Clock.fixed(LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
		assertTrue(TaskScheduler.getInstance().run(UserAuditActivityTask.class.getName()));
	}

	@Test
	void nextMonthsTablesAreMadeWhenFiveDaysOrLessRemain()
	{
		UserAuditUtil util = UserAuditUtil.getInstance();
		runAt("2031-01-26T12:00:00");
		assertFalse(util.isTableExists("USERAUDITLOG_FEB_2031"));
		runAt("2031-01-27T12:00:00");
		assertTrue(util.isTableExists("USERAUDITLOG_FEB_2031"));
		assertTrue(util.isTableExists("USERAUDITLOG_FEB_2031_ADVANCED_LOG"));
	}
}
