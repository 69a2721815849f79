package com.ibm.tivoli.tnpmw.alarms.alarmapi;

import java.util.Date;

/**
 * Hands alarms on to the alarm server. AlarmAPIAdmin loads the implementation named in its
 * settings, or takes one from an embedding caller.
 */
public interface IAlarmPublisher
{
	void connect(boolean retry) throws Exception;

	void disconnect() throws Exception;

	void generateAlarm(String notificationId, String eventSource, String eventType,
			String monitoredAttribute, String objectClass, String objectInstance,
			String alarmPredicate, String probableCause, String specificProblem,
			String additionalText, String trendIndication, String reportId,
			String severity, Date eventTime) throws Exception;
}
