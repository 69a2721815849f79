/*
 * Stand-in for the alarm server connection: prints each alarm it is given as one line on
 * stdout, the fourteen values in the order of the call, and logs connect and disconnect.
 */
package stubs;

import com.ibm.tivoli.tnpmw.alarms.alarmapi.IAlarmPublisher;

import java.util.Date;

import org.apache.log4j.Logger;

public class PrintingAlarmPublisher implements IAlarmPublisher
{
	private final static Logger logger = Logger.getLogger(PrintingAlarmPublisher.class);

	public void connect(boolean retry)
	{
		logger.info("Connected to the alarm server stand-in (retry " + retry + ")");
	}

	public void disconnect()
	{
		logger.info("Disconnected from the alarm server stand-in");
	}

	public void generateAlarm(String notificationId, String eventSource, String eventType,
			String monitoredAttribute, String objectClass, String objectInstance,
			String alarmPredicate, String probableCause, String specificProblem,
			String additionalText, String trendIndication, String reportId,
			String severity, Date eventTime)
	{
		System.out.println(String.join(" | ", "ALARM " + notificationId, eventSource, eventType,
				monitoredAttribute, objectClass, objectInstance, alarmPredicate, probableCause,
				specificProblem, additionalText, trendIndication, reportId, severity,
				String.format("%tF %<tT", eventTime)));
	}
}
