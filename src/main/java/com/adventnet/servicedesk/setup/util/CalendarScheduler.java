/*
 * Builds a Schedule row and its Task_Input row in one DataObject and adds both through a single
 * DataAccessUtil call, so the input row takes its schedule id from the schedule row before
 * anything is stored. A failure is logged and becomes an empty DataObject; nothing is thrown to
 * the caller.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Calendar schedules of a workflow: a Schedule row named scheduleName and its Task_Input row with
 * the workflow, the schedule type, the start date and the time period (in the type's unit).
 */
public class CalendarScheduler
{
	private static final Logger LOGGER = Logger.getLogger(CalendarScheduler.class.getName());

	/**
	 * Adds the schedule. Properties: scheduleName, workflowName, scheduleType, startDate, timePeriod.
	 * @return the added Schedule and Task_Input rows; without them when the schedule could not be added
	 */
	public DataObject addSchedule(Properties prop)
	{
		DataObject scheduleDO = DataAccessUtil.getInstance().constructDataObject();
		try {
			Row scheduleRow = new Row("Schedule");
			scheduleRow.set("SCHEDULE_NAME", prop.getProperty("scheduleName"));
			scheduleDO.addRow(scheduleRow);
			Row inputRow = new Row("Task_Input");
			// The id is read from the schedule row before the add, so the input row carries
			// whatever SCHEDULE_ID that row holds at this point.
			inputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			inputRow.set("WORKFLOW_NAME", prop.getProperty("workflowName"));
			inputRow.set("SCHEDULE_TYPE", prop.getProperty("scheduleType"));
			inputRow.set("START_DATE", prop.getProperty("startDate"));
			// Long.valueOf throws NumberFormatException for a missing or non-numeric timePeriod
			// such as "7d". The catch then returns an empty DataObject, and neither row is added.
			inputRow.set("TIME_PERIOD", Long.valueOf(prop.getProperty("timePeriod")));
			scheduleDO.addRow(inputRow);
			return DataAccessUtil.getInstance().add(scheduleDO);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to add the schedule " + prop.getProperty("scheduleName"), e);
			// Callers can tell a failure from a success only by the returned DataObject holding no
			// rows.
			return DataAccessUtil.getInstance().constructDataObject();
		}
	}
}
