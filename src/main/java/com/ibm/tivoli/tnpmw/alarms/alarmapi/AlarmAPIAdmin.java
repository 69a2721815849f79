/*
 * Command-line administration tool that raises and clears alarms through a pluggable publisher,
 * with main choosing one of five modes from the arguments: a data availability poll, a spool
 * daemon, emptying the spool, raising one alarm from the command line, or listing reports. Each
 * mode builds an instance, opens the database connection and/or the publisher connection it needs,
 * does its work, and calls close in a finally block. The availability poll sums loaded block
 * minutes per monitor over a one-hour window, turns them into a percentage, and raises or clears
 * an alarm. The spool daemon repeatedly publishes and deletes queued alarm rows, then calls a
 * stored procedure before the next pass. Every alarm path ends in generateAlarm, which checks the
 * severity against the SNMP severity map before handing off to the publisher; the two long-running
 * modes guard against a second copy with a Singleton lock file.
 */
package com.ibm.tivoli.tnpmw.alarms.alarmapi;

import com.adc.metrica.alarms.alarmservice.server.alarmexport.snmp.SnmpTrapConstantsNumeric;
import com.comnitel.config.ConfigurationManagerFactory;
import com.comnitel.config.url.URLConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;

import java.io.File;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.jdbc.driver.OracleDriver;

import org.apache.log4j.Logger;

public class AlarmAPIAdmin
{
	/**
	 * Shared formatter for the optional timestamp of the -g mode; it expects a 14-digit
	 * year-to-second string and is also used to format the parsed value back for the strictness
	 * check in convertTime.
	 */
	private static final DateFormat dateFormater = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Day-only pattern; toSQLTimestamp appends "00" as the hour, so the SQL prefilter in
	 * monitorAvailability works on whole days.
	 */
	private static final DateFormat sqlTimestampFormater = new SimpleDateFormat(
			"yyyyMMdd");

	private final static Logger logger = Logger.getLogger(AlarmAPIAdmin.class);

	/**
	 * Loaded when the class initialises, so a missing LocalizedMessages bundle stops the class
	 * from loading at all, before any mode runs.
	 */
	static ResourceBundle resourceBundle = ResourceBundle.getBundle(
			"LocalizedMessages");

	/**
	 * Static so the shutdown hook registered in the -d mode can reach and release the same lock
	 * that main acquired.
	 */
	static Singleton singleton = null;

	private Connection conn = null;
	private IAlarmPublisher alarmPublisher = null;
	private Properties properties = null;

	/**
	 * Constructor for callers that already hold a connection and a publisher; the
	 * alarmapi.properties resource must be on the classpath, because Properties.load fails on a
	 * null stream.
	 */
	public AlarmAPIAdmin(Connection conn, IAlarmPublisher alarmPublisher) throws Exception
	{
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("alarmapi.properties"))
		{
			this.properties = new Properties();
			properties.load(is);
		}
		this.conn = conn;
		this.alarmPublisher = alarmPublisher;
	}
	
	/**
	 * Constructor used by every command-line mode: properties come from the configuration manager
	 * lookup, and the publisher class named in the properties is created through its no-argument
	 * constructor; conn stays null until connectToDB is called.
	 */
	public AlarmAPIAdmin() throws Exception
	{
		URLConfigurationManager manager=(URLConfigurationManager)ConfigurationManagerFactory.getInstance();
		
		URLPropertiesConfiguration props=(URLPropertiesConfiguration)manager.lookup("alarm_external_api", "alarmapi");
		this.properties=props.getProperties();
		
		String alarmPublisherClass = properties.getProperty("ibm.tivoli.tnpmw.alarms.alarmapi.alarmPublisher").trim();
		Class classDefinition = Class.forName(alarmPublisherClass);
		this.alarmPublisher = (IAlarmPublisher)classDefinition.newInstance();

	}


	/**
	 * Dispatches on the exact argument count and flag; any other combination prints usage and logs
	 * an error, and every mode catches Throwable so failures are logged rather than thrown out of
	 * main.
	 */
	public static void main(String args[]) throws Exception

	{
		logger.info("AlarmAPIAdmin starting");

		// Order matters here: the lock comes first so a second instance stops before touching the
		// database, then the database and publisher (without retry) are connected before
		// monitoring.
		if (args.length == 1 && args[0].equals("-da"))
		{
			logger.info("Starting Data Availability poll");
			AlarmAPIAdmin alarmAPIAdmin = null;

			try
			{
				singleton = new Singleton(System.getenv("WMCROOT") + File.separator + "temp" +
						File.separator + "alarmapi_admin_da");
				// Throwing inside the try sends a lock failure through the catch and finally
				// below, so a second instance only logs an error.
				if (!singleton.lock())
					throw new Exception(
							"An instance of alarmapi_admin -da is already running.");

				alarmAPIAdmin = new AlarmAPIAdmin();
				alarmAPIAdmin.connectToDB();
				alarmAPIAdmin.connectToAlarmServer(false);
				alarmAPIAdmin.monitorAvailability();

				logger.info("Data Availability poll completed, shutting down");
			}
			catch (Throwable e)
			{
				logger.error("Could not generate Data Availability Alarms.", e);
			}
			finally
			{
				if (null != alarmAPIAdmin)
					alarmAPIAdmin.close();

				if (null != singleton)
				{
					singleton.release();
				}
			}
		}
		else if (args.length == 1 && args[0].equals("-d"))
		{
			logger.info("Starting Alarm Spool Daemon");

			// The daemon has its own lock file, so a -da poll and the daemon can run at the same
			// time.
			singleton = new Singleton(System.getenv("WMCROOT") + File.separator + "temp" +
					File.separator + "alarmapi_admin_asd");
			if (!singleton.lock())
			{
				logger.error(
						"Could not generate SQL alarms.",
						new Exception(
								"An instance of the Alarm Spool Daemon is already running."));
				logger.info("Alarm Spool Daemon shut down");
			}
			else
			{
				// alarmSpoolDaemon only returns by exception, so the lock is released by this hook
				// at JVM exit instead of a finally block; failures during release are ignored.
				Thread shutdownThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						logger.info("Alarm Spool Daemon shut down");

						if (null != singleton)
						{
							try
							{
								singleton.release();
							}
							catch (Exception ignore)
							{
							}
						}
					}
				});
				Runtime.getRuntime().addShutdownHook(shutdownThread);

				AlarmAPIAdmin alarmAPIAdmin = null;

				try
				{
					alarmAPIAdmin = new AlarmAPIAdmin();
					alarmAPIAdmin.connectToDB();
					// The daemon passes true to the publisher connect while the one-shot modes
					// pass false.
					alarmAPIAdmin.connectToAlarmServer(true);
					alarmAPIAdmin.alarmSpoolDaemon();
				}
				catch (Throwable e)
				{
					logger.error("Could not generate SQL alarms.", e);
				}
				finally
				{
					if (null != alarmAPIAdmin)
						alarmAPIAdmin.close();
				}
			}
		}
		else if (args.length == 1 && args[0].equals("-e"))
		{
			logger.info("Emptying the Alarm Spool");

			AlarmAPIAdmin alarmAPIAdmin = null;

			try
			{
				alarmAPIAdmin = new AlarmAPIAdmin();
				alarmAPIAdmin.connectToDB();
				int rows = alarmAPIAdmin.emptyAlarmSpool();

				// Picks the message by row count, so zero, one and several deleted rows each get
				// their own wording.
				if (rows == 0)
					System.out.println(localizedMessage("alarm.emptyspool.norows"));
				else if (rows == 1)
					System.out.println(localizedMessage("alarm.emptyspool.onerow"));
				else
					System.out.println(localizedMessage("alarm.emptyspool.severalrows", Integer.toString(rows)));
			}
			catch (Throwable e)
			{
				String error = e.getMessage();
				// Falls back to a generic localized text when the exception carries no message.
				if (error == null || error.length() == 0)
					error = localizedMessage("alarm.emptyspool.miscerror.unknown");
				System.err.println(localizedMessage("alarm.emptyspool.miscerror", error));
				logger.error("Could not empty Alarm Spool.", e);
			}
			finally
			{
				if (null != alarmAPIAdmin)
					alarmAPIAdmin.close();
			}
		}
		else if ((args.length == 14 || args.length == 15) && args[0].equals("-g"))
		{
			logger.info("Generate a CLI alarm");

			AlarmAPIAdmin alarmAPIAdmin = null;

			try
			{
				alarmAPIAdmin = new AlarmAPIAdmin();
				alarmAPIAdmin.connectToAlarmServer(false);

				alarmAPIAdmin.generateAlarm(args[1], args[2], args[3], args[4], args[5],
						args[6], args[7], args[8], args[9], args[10], args[11], args[12],
						args[13], args.length == 15 ? convertTime(args[14]) : Calendar.getInstance().getTime());

				logger.info("Generated one alarm");
			}
			catch (Throwable e)
			{
				System.err.println(localizedMessage("alarm.generateCLIalarm.miscerror", e.getMessage()));

				logger.error("Could not generate alarm.", e);
			}
			finally
			{
				if (null != alarmAPIAdmin)
					alarmAPIAdmin.close();
			}
		}
		else if ((args.length == 1) && args[0].equals("-r"))
		{
			logger.info("Display available reports");

			AlarmAPIAdmin alarmAPIAdmin = null;

			try
			{
				alarmAPIAdmin = new AlarmAPIAdmin();
				alarmAPIAdmin.connectToDB();
				alarmAPIAdmin.displayReports();
			}
			catch (Throwable e)
			{
				System.err.println(localizedMessage("alarm.displayReports.miscerror",
						e.getMessage()));

				logger.error("Could not display available reports.", e);
			}
			finally
			{
				if (null != alarmAPIAdmin)
					alarmAPIAdmin.close();
			}
		}
		else
		{
			usage();
			logger.error("Incorrect command line parameters.");
		}
	}

	/**
	 * Throws MissingResourceException from the bundle if the key is absent.
	 */
	private static String localizedMessage(String messageId)
	{
		return resourceBundle.getString(messageId);
	}

	/**
	 * Fills the single {0} placeholder of the message with param.
	 */
	private static String localizedMessage(String messageId, String param)
	{
		return MessageFormat.format(localizedMessage(messageId), param);
	}

	private static void usage()
	{
		// Prints alarm.usage.usage1, usage2 and so on until a key whose value is empty, so the
		// bundle must end the sequence with an empty entry; a missing key instead throws
		// MissingResourceException.
		for (int i = 1; localizedMessage("alarm.usage.usage" + i).length() > 0; i++)
		{
			System.err.println(localizedMessage("alarm.usage.usage" + i));
		}
	}

	/**
	 * Parses leniently, then formats the result back and requires an exact match; for example,
	 * month 13 rolls over into January of the next year, formats differently and is rejected, as
	 * is text with trailing characters.
	 */
	public final static Date convertTime(String parameter)
			throws ParseException
	{
		try
		{
			Date result = dateFormater.parse(parameter);
			String backConvert = dateFormater.format(result);
			if (!parameter.equals(backConvert))
				throw new ParseException(localizedMessage("alarm.generateCLIalarm.unparseableDate", parameter), 0);

			return result;
		}
		catch (ParseException e)
		{
			// Any parse failure, including the round-trip mismatch above, is rethrown with the
			// same localized message and error offset 0.
			throw new ParseException(localizedMessage("alarm.generateCLIalarm.unparseableDate", parameter), 0);
		}
	}

	/**
	 * Called by the -da, -d, -e and -r modes; a missing property fails with a NullPointerException
	 * at trim, and each call registers the Oracle driver again and replaces conn.
	 */
	private void connectToDB() throws Exception
	{
		String dsUrl = properties.getProperty("vallent.defaultds.url").trim();
		String userName = properties.getProperty("vallent.defaultds.username").trim();
		String password = properties.getProperty("vallent.defaultds.password").trim();

		logger.info("Trying to connect to " + dsUrl);
		DriverManager.registerDriver(new OracleDriver());
		conn = DriverManager.getConnection(dsUrl, userName, password);
		logger.info("Connected to " + dsUrl);
	}

	private void connectToAlarmServer(boolean retry)
			throws Exception
	{
		alarmPublisher.connect(retry);
	}

	/**
	 * Sets both fields to null after closing, so a second call does nothing.
	 */
	public void close() throws Exception
	{
		if (null != conn)
		{
			conn.close();
			conn = null;
		}
		
		if (null != alarmPublisher)
		{
			alarmPublisher.disconnect();
			alarmPublisher=null;
		}

	}

	/**
	 * The Calendar is taken once, so every monitor in one poll measures from the same current
	 * time.
	 */
	public void monitorAvailability() throws Exception
	{
		Calendar cal = Calendar.getInstance();

		int dataAvailabilityIntervalMinutes = 15;
		try
		{
			// Integer.decode also accepts hex and octal forms, so "010" gives 8; a missing
			// property (NullPointerException at trim) or a non-number becomes the
			// IllegalArgumentException below, which means the default of 15 is always replaced or
			// abandoned.
			dataAvailabilityIntervalMinutes = Integer
					.decode(properties
							.getProperty("ibm.tivoli.tnpmw.alarms.alarmapi.da.intervalMinutes").trim()).intValue();
		}
		catch (Throwable e)
		{
			throw new IllegalArgumentException(
					"Invalid data availability interval value specified for intervalMinutes. Expecting an integer between 1 and 60.");
		}

		if (dataAvailabilityIntervalMinutes < 1 || dataAvailabilityIntervalMinutes > 60)
		{
			throw new IllegalArgumentException(
					"Invalid data availability interval value specified for intervalMinutes. Expecting an integer between 1 and 60.");
		}

		// The hint is optional; null or empty is replaced by the default hint in the overload.
		String daHint = properties.getProperty("ibm.tivoli.tnpmw.alarms.alarmapi.da.dataAvailabilityHint");
		if (daHint != null)
			daHint = daHint.trim();

		monitorAvailability(cal, dataAvailabilityIntervalMinutes, daHint);
	}

	/**
	 * Given the current time cal, the polling interval daInterval (in minutes)
	 * and the monitorDelay (in minutes) this method calculates the start point
	 * of the data hour that is to be monitored.
	 */
	public static Date daStartTime(Calendar cal, int daIntervalMinutes,
			int monitorDelayMinutes)
	{
		// Example: interval 15 at 10:37:20 rounds down to 10:30, the fixed hour moves it to 9:30,
		// and a 5-minute delay gives 9:25; rounding is on epoch milliseconds, and the delay
		// product stays within int range for delays up to 35791 minutes.
		long timeInMillis = cal.getTimeInMillis();
		// round down to last interval period
		timeInMillis -= timeInMillis % (daIntervalMinutes * 60 * 1000);
		// delay processing to ensure that all data from the last hour is in
		// the database
		timeInMillis -= 3600000;
		// add optional additional monitor delay
		timeInMillis -= (monitorDelayMinutes * 60 * 1000);

		Calendar tempCal = Calendar.getInstance();
		tempCal.setTimeInMillis(timeInMillis);

		return tempCal.getTime();
	}

	/**
	 * Given the current time cal, the polling interval daInterval (in minutes)
	 * and the monitorDelay (in minutes) this method calculates the end point
	 * of the data hour that is to be monitored.
	 */
	public static Date daEndTime(Calendar cal, int daIntervalMinutes,
			int monitorDelayMinutes)
	{
		// The window is half-open, from start up to but not including start plus one hour,
		// matching the clipping in monitorAvailability.
		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(daStartTime(cal, daIntervalMinutes, monitorDelayMinutes));
		tempCal.add(Calendar.HOUR_OF_DAY, 1);
		return tempCal.getTime();
	}

	/**
	 * Always gives midnight in the YYYYMMDDHH24 form the SQL expects, dropping the hour of the
	 * date.
	 */
	public String toSQLTimestamp(Date date)
	{
		String res = sqlTimestampFormater.format(date) + "00";
		logger.debug("Converting date " + date + " to " + res);
		return res;
	}

	public void monitorAvailability(Calendar cal, int daInterval, String daHint)
			throws Exception
	{
		if (daHint == null || daHint.length() == 0)
			daHint = "ORDERED FULL(E) FULL(D) FULL(B) USE_HASH(B)";

		PreparedStatement monitorQuery = null;
		ResultSet monitorRs = null;
		Statement blockQuery = null;
		ResultSet blockRs = null;

		try
		{
			// Enabled monitors come with the count of their DA_MONITOR_ENTITY rows, and the outer
			// join gives monitors without entities a count of 0. Columns are read by position, and
			// position 12 is read as that count, which assumes D.* contributes eleven columns.
			monitorQuery = conn
					.prepareStatement("SELECT /* DA_ALARMING_1 */ D.*,NVL(E.BLOCKS,0) BLOCKS FROM DA_MONITOR D, (SELECT MONITOR_ID,COUNT(*) BLOCKS FROM DA_MONITOR_ENTITY GROUP BY MONITOR_ID) E WHERE D.MONITOR_ID=E.MONITOR_ID (+) AND D.ENABLED=1 ORDER BY D.MONITOR_ID");
			monitorRs = monitorQuery.executeQuery();

			while (monitorRs.next())
			{
				int monitorId = monitorRs.getInt(1);
				double minPercent = monitorRs.getDouble(2);
				String objectClass = monitorRs.getString(3);
				String objectInstance = monitorRs.getString(4);
				String probableCause = monitorRs.getString(5);
				String severity = monitorRs.getString(6);
				String additionalText = monitorRs.getString(7);
				int notificationId = monitorRs.getInt(8);
				int reportId = monitorRs.getInt(9);
				int delayMinutes = monitorRs.getInt(10);
				int tripletCount = monitorRs.getInt(12);

				logger.info("Processing monitor: " + monitorId + " - " + minPercent + " - " + objectClass
						+ " - " + objectInstance
						+ " - " + probableCause + " - " + severity + " - " + additionalText + " - " + notificationId
						+ " - " + reportId + " - " + delayMinutes);

				// Computed per monitor because each monitor has its own delay.
				Date eventTime = daStartTime(cal, daInterval, delayMinutes);
				Date eventEndTime = daEndTime(cal, daInterval, delayMinutes);
				logger.debug("Monitor period for this monitor: [" + eventTime + "-" + eventEndTime + "[");

				// The date bounds only prefilter whole days, from midnight of the start day to
				// midnight after the day holding the last millisecond of the window; a window from
				// 23:25 to 00:25 therefore covers both days, and subtracting 1 ms keeps a window
				// ending exactly at midnight from pulling in an extra day.
				String daBlockSQL =
						"SELECT /* DA_ALARMING_2 */ /*+ "
								+ daHint + " */"
								+ " START_TIME,END_TIME"
								+ " FROM DA_MONITOR_ENTITY E, WMN_ENTITY D,DA_LOADED_BLOCKS B"
								+ " WHERE E.MONITOR_ID = " + monitorId
								+ " AND UPPER(E.ENTITY_NAME) = UPPER(D.ENTITY_NAME)"
								+ " AND B.ENTITY_ID = D.ENTITY_ID"
								+ " AND B.LOCAL_KEY = E.LOCAL_KEY"
								+ " AND B.BLOCK_ID =  E.BLOCK_ID"
								+ " AND B.START_TIME >= TO_DATE('"
								+ toSQLTimestamp(eventTime)
								+ "','YYYYMMDDHH24')"
								+ " AND B.START_TIME < TO_DATE('"
								+ toSQLTimestamp(new Date(eventEndTime.getTime() - 1)) + "','YYYYMMDDHH24') + 1";

				logger.debug("Executing:\n" + daBlockSQL);
				blockQuery = conn.createStatement();

				// Fetches rows in batches of 1000 to cut round trips on large block sets.
				blockQuery.setFetchSize(1000);
				blockQuery.setFetchDirection(ResultSet.FETCH_FORWARD);

				blockRs = blockQuery.executeQuery(daBlockSQL);

				// Sums minutes across all matching blocks of all entities of the monitor.
				int minutes = 0;
				int rowsProcessed = 0;

				while (blockRs.next())
				{
					rowsProcessed++;

					Date startStamp = blockRs.getTimestamp(1);
					Date endStamp = blockRs.getTimestamp(2);

					// Clips each block to the window: a block from 9:00 to 9:45 with a window of
					// 9:25 to 10:25 counts 20 minutes, while blocks outside the window end up with
					// start not before end and add nothing; seconds are truncated per block.
					if (startStamp.compareTo(eventTime) < 0)
						startStamp = eventTime;
					if (endStamp.compareTo(eventEndTime) > 0)
						endStamp = eventEndTime;

					if (startStamp.compareTo(endStamp) < 0)
						minutes += ((endStamp.getTime() - startStamp.getTime()) / 1000 / 60);
				}

				logger.info("Rows processed: " + rowsProcessed);

				// Closed and set to null at the end of each monitor so the finally block does not
				// close them again and the next monitor gets a fresh statement.
				blockRs.close();
				blockRs = null;

				blockQuery.close();
				blockQuery = null;

				/*
				 * Percentage of loaded minutes over one hour for all triplets
				 * of the monitor: 100*(minutes/(60*triplets)). A triplet count
				 * of 0 yields 0 to avoid dividing by zero.
				 */
				double actualDA = ((tripletCount == 0) ? 0.0 : ((minutes /
						(60.0 * tripletCount)) * 100.0));

				logger.debug("Generate DA Alarm: " + monitorId + " - " + minPercent + " - " + objectClass
						+ " - " + objectInstance
						+ " - " + probableCause + " - " + severity + " - " + additionalText + " - " + notificationId
						+ " - " + reportId + " - " + actualDA + " - " + eventTime);

				// Example: two entities with 90 loaded minutes in total give 90 / 120 * 100 = 75
				// percent.
				generateDAAlarm(monitorId, minPercent, objectClass, objectInstance,
						probableCause, additionalText, severity, notificationId,
						reportId, actualDA, eventTime);
			}
		}
		finally
		{
			if (null != blockRs)
				blockRs.close();
			if (null != blockQuery)
				blockQuery.close();
			if (null != monitorRs)
				monitorRs.close();
			if (null != monitorQuery)
				monitorQuery.close();
		}
	}

	/**
	 * Maps a monitor result onto a generic alarm of type Environmental with the measured
	 * percentage as the monitored attribute. Below minPercent the monitor's own severity and "more
	 * Severe" are used; otherwise "Cleared" and "less Severe". With minPercent 80, 75 raises and
	 * 85 clears. Both severities must be keys of the severity map, or the ParseException ends the
	 * poll for the remaining monitors.
	 */
	private void generateDAAlarm(int monitorId, double minPercent,
			String objectClass, String objectInstance, String probableCause,
			String additionalText, String severity, int notificationId,
			int reportId, double actualDA, Date eventTime) throws Exception
	{
		generateAlarm(Integer.toString(notificationId),
				localizedMessage("alarm.DAalarm.eventSource"), "Environmental", Double.toString(actualDA),
				objectClass, objectInstance,
				localizedMessage("alarm.DAalarm.alarmPredicate", Double.toString(minPercent)),
				probableCause, localizedMessage("alarm.DAalarm.specificProblem"), additionalText,
				actualDA < minPercent ? "more Severe" : "less Severe",
				Integer.toString(reportId),
				actualDA < minPercent ? severity : "Cleared", eventTime);
	}

	/********************************************************************************************/
	/*** Alarm Spool ****************************************************************************/
	/********************************************************************************************/

	void alarmSpoolDaemon() throws Exception
	{
		// Runs until an exception ends it; each pass drains the spool, then calls the poll
		// procedure.
		CallableStatement poll = null;
		PreparedStatement query = null;
		CallableStatement delete = null;

		ResultSet rs = null;

		try
		{
			poll = conn.prepareCall("{CALL ALARMAPI.poll}");
			query = conn
					.prepareStatement("SELECT * FROM DA_MONITOR_ALARMSPOOL ORDER BY seq_id");
			// A plain DELETE run through prepareCall, removing one spool row by sequence id.
			delete = conn
					.prepareCall("DELETE FROM DA_MONITOR_ALARMSPOOL WHERE seq_id=?");

			while (true)
			{
				// The spool is read again on every pass, ordered by seq_id, so alarms are
				// published in queue order.
				rs = query.executeQuery();
				int alarms = 0;

				while (rs.next())
				{
					int sequenceId = rs.getInt(1);
					int notificationId = rs.getInt(2);
					String eventSource = rs.getString(3);
					String eventType = rs.getString(4);
					double monitoredAttribute = rs.getDouble(5);
					String objectClass = rs.getString(6);
					String objectInstance = rs.getString(7);
					String alarmPredicate = rs.getString(8);
					String probableCause = rs.getString(9);
					String specificProblem = rs.getString(10);
					String additionalText = rs.getString(11);
					String trendIndication = rs.getString(12);
					int reportId = rs.getInt(13);
					String severity = rs.getString(14);
					Date eventTime = rs.getTimestamp(15);

					logger.debug("Got spooled Alarm: " + notificationId + " - " + eventSource
							+
							" - " + eventType + " - " + monitoredAttribute + " - " + objectClass
							+
							" - " + objectInstance + " - " + alarmPredicate + " - " + probableCause
							+
							" - " + specificProblem + " - " + additionalText + " - " + trendIndication
							+
							" - " + reportId + " - " + severity + " - " + eventTime);

					// Only ParseException, which generateAlarm throws for an unknown severity, is
					// caught: such a row is logged and still deleted. Any other exception, such as
					// a publisher failure, leaves the row in the spool and ends the daemon.
					try
					{
						generateAlarm(Integer.toString(notificationId), eventSource, eventType,
								Double.toString(monitoredAttribute), objectClass, objectInstance,
								alarmPredicate, probableCause, specificProblem, additionalText,
								trendIndication, Integer.toString(reportId), severity, eventTime);

						alarms++;
					}
					catch (ParseException parseException)
					{
						logger.error("Failed to generate spooled alarm: " + notificationId + " - "
								+
								eventSource + " - " + eventType + " - " + monitoredAttribute + " - "
								+
								objectClass + " - " + objectInstance + " - " + alarmPredicate + " - "
								+
								probableCause + " - " + specificProblem + " - " + additionalText + " - "
								+ trendIndication + " - " + reportId + " - " + severity + " - " + eventTime,
								parseException);
					}

					// Deleting after publishing means a row is removed only once its alarm is
					// handed off or rejected; the change is committed only if the connection is in
					// auto-commit, which is the JDBC default.
					delete.setInt(1, sequenceId);
					delete.execute();
				}

				rs.close();
				rs = null;

				if (alarms > 1)
					logger.info("Generated " + alarms + " Alarms.");
				else if (alarms == 1)
					logger.info("Generated 1 Alarm.");

				// The loop has no wait of its own in Java, so any pause between passes comes from
				// this call.
				poll.execute();
			}
		}
		finally
		{
			if (null != rs)
			{
				rs.close();
				rs = null;
			}

			if (null != poll)
			{
				poll.close();
				poll = null;
			}
			if (null != query)
			{
				query.close();
				query = null;
			}
			if (null != delete)
			{
				delete.close();
				delete = null;
			}
		}
	}

	/**
	 * Deletes every spool row and returns the update count, which is 0 when the spool is already
	 * empty.
	 */
	int emptyAlarmSpool() throws Exception
	{
		CallableStatement delete = null;

		try
		{
			delete = conn
					.prepareCall("DELETE FROM DA_MONITOR_ALARMSPOOL");

			delete.execute();
			int rows = delete.getUpdateCount();
			logger.info("emptyAlarmSpool: " + rows + " row(s) deleted from alarm spool");
			return rows;
		}
		finally
		{
			if (null != delete)
				delete.close();
		}
	}

	/**
	 * Single exit point for all alarms: the severity must be a key of the SNMP severity map,
	 * otherwise a ParseException with offset 0 is thrown, which the spool daemon uses to drop a
	 * row and the -g mode reports to the user.
	 */
	void generateAlarm(String notificationId, String eventSource, String eventType,
			String monitoredAttribute, String objectClass, String objectInstance,
			String alarmPredicate, String probableCause, String specificProblem,
			String additionalText, String trendIndication, String reportId,
			String severity, Date eventTime) throws Exception
	{
		if (!SnmpTrapConstantsNumeric.getInstance().getSeverityMap().containsKey(severity))
			throw new ParseException(localizedMessage("alarm.generateCLIalarm.invalidSeverity"), 0);

		logger.debug("Raising Alarm: " + notificationId + " - " + eventSource + " - " + eventType +
				" - " + monitoredAttribute + " - " + objectClass + " - " + objectInstance +
				" - " + alarmPredicate + " - " + probableCause + " - " + specificProblem +
				" - " + additionalText + " - " + trendIndication + " - " + reportId + " - " +
				severity + " - " + eventTime);

		alarmPublisher.generateAlarm(notificationId, eventSource, eventType,
				monitoredAttribute, objectClass, objectInstance, alarmPredicate,
				probableCause, specificProblem, additionalText, trendIndication, reportId,
				severity, eventTime);
	}

	/**
	 * Prints each report as its id, which is the value the -g mode takes as reportId, followed by
	 * its path. SYS_CONNECT_BY_PATH starts the path with the separator, so names A, B and C give
	 * "/A/B/C" after replacement, and only leaf documents are listed.
	 */
	void displayReports() throws Exception
	{
		PreparedStatement query = null;

		ResultSet rs = null;

		try
		{
			// Get all reports (document type 2) below document 1008
			query = conn.prepareStatement("SELECT DOCUMENT_ID,replace(PATH,'@#@','/') PATH from " +
					"( SELECT SYS_CONNECT_BY_PATH(name,'@#@') PATH,DOCUMENT_TYPE_ID,DOCUMENT_ID " +
					"FROM PM_DOCUMENT WHERE connect_by_isleaf = 1 START WITH document_id = 1008 " +
					"CONNECT BY PRIOR document_id = parent_doc_id ) WHERE DOCUMENT_TYPE_ID=2 ORDER BY PATH");

			rs = query.executeQuery();

			while (rs.next())
			{
				int reportId = rs.getInt(1);
				String reportName = rs.getString(2);

				logger.debug("Got report: " + reportId + " - " + reportName);

				System.out.println(reportId + " - " + reportName);
			}
		}
		finally
		{
			if (null != rs)
			{
				rs.close();
				rs = null;
			}

			if (null != query)
			{
				query.close();
				query = null;
			}
		}
	}
}
