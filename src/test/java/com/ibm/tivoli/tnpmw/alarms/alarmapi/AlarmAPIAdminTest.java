/*
 * Drives AlarmAPIAdmin end to end against an in-memory H2 database, reached through the
 * jdbc:standin: driver in stubs, which runs schema.sql and adapts the Oracle SQL. setUp writes the
 * properties file that names PrintingAlarmPublisher, then fills the entity, block and monitor
 * tables once for the whole class. run and generate call main with stdout and stderr captured, and
 * daResults reduces the printed alarm lines to comparable strings. All tests share the static
 * connection and the config file, so a test that changes either must restore it.
 */
package com.ibm.tivoli.tnpmw.alarms.alarmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PrintingAlarmPublisher;

public class AlarmAPIAdminTest
{
	/**
	 * Output is split on this separator, so it must match what println writes.
	 */
	private static final String NL = System.lineSeparator();

	private static final String[] FIELDS = { "11", "src", "type", "42.5", "cls", "inst", "pred",
			"cause", "problem", "some text", "up", "7" };

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after a connection closes, so rows
	 * inserted through db stay visible to the connections that AlarmAPIAdmin opens itself.
	 */
	private static final String DB_URL = "jdbc:standin:jdbc:h2:mem:alarmapi;DB_CLOSE_DELAY=-1";

	/**
	 * Holds alarms 101 to 103 only: monitor 4 is inserted with enabled 0, and the expected list
	 * has no 104.
	 */
	private static final List<String> DA_RESULTS = Arrays.asList("ALARM 101 50.0 Major",
			"ALARM 102 100.0 Cleared", "ALARM 103 0.0 Minor");

	private static File configDir;

	private static Connection db;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The log goes to the real stderr, not to what a test captures.
		Logger.getRootLogger();
		configDir = Files.createTempDirectory("alarmapi").toFile();
		// File.toURI ends a directory URI with a slash, so the lookup's base URL plus component
		// and name reaches the file written below.
		System.setProperty("config.url", configDir.toURI().toString());
		writeConfig("15");
		db = DriverManager.getConnection(DB_URL, "sa", "");
		new File(System.getenv("WMCROOT"), "temp").mkdirs();

		// The blocks cover the whole window of the poll that the tests start.
		Date start = AlarmAPIAdmin.daStartTime(Calendar.getInstance(), 15, 0);
		// Each block runs three hours from the poll start.
		Timestamp end = new Timestamp(start.getTime() + 3 * 3600000);
		for (int entityId = 1; entityId <= 3; entityId++)
		{
			insert("WMN_ENTITY", entityId, "E" + entityId);
			insert("DA_LOADED_BLOCKS", entityId, "key", 1, new Timestamp(start.getTime()), end);
		}
		insert("DA_MONITOR_ENTITY", 1, "e1", "key", 1);
		insert("DA_MONITOR_ENTITY", 1, "e4", "key", 1);
		insert("DA_MONITOR_ENTITY", 2, "e2", "key", 1);
		insert("DA_MONITOR_ENTITY", 4, "e3", "key", 1);
		monitor(1, "Major", 1);
		monitor(2, "Critical", 1);
		monitor(3, "Minor", 1);
		monitor(4, "Major", 0);
	}

	private static void monitor(int monitorId, String severity, int enabled) throws Exception
	{
		// The notification id is 100 plus the monitor id, so monitor 1 publishes alarm 101.
		insert("DA_MONITOR", monitorId, 80, "cls", "inst", "cause", severity, "text", 100 + monitorId,
				200 + monitorId, 0, enabled);
	}

	/** Answers the notification id, the availability and the severity of each published alarm. */
	private static List<String> daResults(String printed)
	{
		List<String> results = new ArrayList<String>();
		for (String line : printed.split(NL))
		{
			String[] fields = line.split(" \\| ");
			// In the publisher's line, index 0 is "ALARM" plus the notification id, index 3 the
			// monitored attribute and index 12 the severity.
			results.add(fields[0] + " " + fields[3] + " " + fields[12]);
		}
		return results;
	}

	private static void writeConfig(String intervalMinutes) throws Exception
	{
		File file = new File(configDir, "alarm_external_api/alarmapi.properties");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(
				"ibm.tivoli.tnpmw.alarms.alarmapi.alarmPublisher=stubs.PrintingAlarmPublisher",
				"ibm.tivoli.tnpmw.alarms.alarmapi.da.intervalMinutes=" + intervalMinutes,
				"vallent.defaultds.url=" + DB_URL, "vallent.defaultds.username=sa", "vallent.defaultds.password="));
	}

	private static void insert(String table, Object... values) throws Exception
	{
		String marks = String.join(",", Collections.nCopies(values.length, "?"));
		// No column list, so the values must match the table's column count and order.
		try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")"))
		{
			for (int i = 0; i < values.length; i++)
				insert.setObject(i + 1, values[i]);
			insert.execute();
		}
	}

	private static int count(String table) throws Exception
	{
		try (Statement statement = db.createStatement();
				ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + table))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void spool(int seqId, String severity) throws Exception
	{
		insert("DA_MONITOR_ALARMSPOOL", seqId, seqId, "src", "type", 42.5, "cls", "inst", "pred",
				"cause", "problem", "text", "up", 7, severity, Timestamp.valueOf("2026-12-17 09:30:00"));
	}

	/** Answers what the call printed on stdout and on stderr. */
	private static String[] capture(Callable<?> call) throws Exception
	{
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try
		{
			// The streams are put back in finally even when the call throws, so a failing test
			// does not swallow later output.
			call.call();
		}
		finally
		{
			System.setOut(stdout);
			System.setErr(stderr);
		}
		return new String[] { out.toString(), err.toString() };
	}

	private static String[] run(String... args) throws Exception
	{
		return capture(() -> {
			AlarmAPIAdmin.main(args);
			return null;
		});
	}

	private static String[] generate(String severity, String... eventTime) throws Exception
	{
		List<String> args = new ArrayList<String>(Arrays.asList("-g"));
		args.addAll(Arrays.asList(FIELDS));
		args.add(severity);
		args.addAll(Arrays.asList(eventTime));
		return run(args.toArray(new String[0]));
	}

	@Test
	public void generatePublishesTheFieldsAndTheEventTime() throws Exception
	{
		assertEquals("ALARM " + String.join(" | ", FIELDS) + " | Major | 2026-12-17 09:30:00" + NL,
				generate("Major", "20261217093000")[0]);
	}

	@Test
	public void generateRefusesAnUnknownSeverityOrABadDate() throws Exception
	{
		// No event time follows the severity here.
		String[] printed = generate("Huge");
		assertEquals("", printed[0]);
		assertTrue(printed[1], printed[1].startsWith("Could not generate the alarm: Invalid severity."));

		// Month 13 makes the timestamp unparseable.
		printed = generate("Major", "20261317093000");
		assertEquals("", printed[0]);
		assertTrue(printed[1], printed[1].contains("Unparseable event time 20261317093000."));
	}

	@Test
	public void otherArgumentsPrintEveryUsageLine() throws Exception
	{
		String[] lines = run("-x")[1].split(NL);
		// Unknown options print the seven usage lines on stderr and nothing on stdout.
		assertEquals(7, lines.length);
		assertTrue(lines[0].startsWith("Usage: alarmapi_admin -g"));
		assertTrue(lines[6].contains("-r"));
	}

	@Test
	public void emptySpoolDeletesEveryRowAndCountsThem() throws Exception
	{
		for (int seqId = 1; seqId <= 3; seqId++)
			spool(seqId, "Major");

		// Ends with the spool empty, as the daemon test does, so the two spool tests do not
		// disturb each other.
		assertEquals("3 alarms were deleted from the alarm spool." + NL, run("-e")[0]);
		assertEquals(0, count("DA_MONITOR_ALARMSPOOL"));
	}

	@Test
	public void reportsListsTheReportsBelowDocument1008InPathOrder() throws Exception
	{
		// The fourth value is 2 only for 11, 12 and 14. The expected output holds just 11 and 12,
		// the leaves below 1008 with that value. Weekly has a child, Empty has value 1 and Outside
		// lies outside the tree. The lines are sorted by path.
		insert("PM_DOCUMENT", 1008, null, "Reports", 1);
		insert("PM_DOCUMENT", 10, 1008, "Weekly", 1);
		insert("PM_DOCUMENT", 11, 10, "Traffic", 2);
		insert("PM_DOCUMENT", 12, 1008, "Daily", 2);
		insert("PM_DOCUMENT", 13, 1008, "Empty", 1);
		insert("PM_DOCUMENT", 14, null, "Outside", 2);

		assertEquals("12 - /Reports/Daily" + NL + "11 - /Reports/Weekly/Traffic" + NL, run("-r")[0]);
	}

	@Test
	public void availabilityPollPublishesEachEnabledMonitor() throws Exception
	{
		assertEquals(DA_RESULTS, daResults(run("-da")[0]));
	}

	@Test
	public void embeddedPollUsesTheCallersConnectionAndPublisher() throws Exception
	{
		assertEquals(DA_RESULTS, daResults(capture(() -> {
			new AlarmAPIAdmin(db, new PrintingAlarmPublisher()).monitorAvailability();
			return null;
		})[0]));
	}

	@Test
	public void pollWindowAndIntervalRules() throws Exception
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Instant.parse("2026-12-17T10:37:12Z").toEpochMilli());
		// With interval 15 and offset 5, a clock of 10:37:12 is expected to give a window from
		// 09:25:00 to 10:25:00.
		assertEquals(Instant.parse("2026-12-17T09:25:00Z"), AlarmAPIAdmin.daStartTime(cal, 15, 5).toInstant());
		assertEquals(Instant.parse("2026-12-17T10:25:00Z"), AlarmAPIAdmin.daEndTime(cal, 15, 5).toInstant());

		try
		{
			// Zero, 61 and a non-number must each be refused when the poll reads the interval.
			for (String interval : new String[] { "0", "61", "abc" })
			{
				writeConfig(interval);
				assertThrows(interval, IllegalArgumentException.class, () -> new AlarmAPIAdmin().monitorAvailability());
			}
		}
		finally
		{
			// Puts the interval back to 15 so later tests read a valid config.
			writeConfig("15");
		}
	}

	@Test
	public void spoolDaemonPublishesRowsInSeqIdOrderAndDeletesThem() throws Exception
	{
		spool(2, "Minor");
		spool(1, "Major");
		// The unknown severity Huge is deleted from the spool but never published, as the final
		// assertions expect.
		spool(3, "Huge");

		// Runnable cannot throw a checked exception, so main's exception is wrapped.
		Thread daemon = new Thread(() -> {
			try
			{
				AlarmAPIAdmin.main(new String[] { "-d" });
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		String printed = capture(() -> {
			daemon.start();
			// Waits at most 100 times 100 ms, ten seconds, for the daemon to drain the spool.
			for (int i = 0; i < 100 && count("DA_MONITOR_ALARMSPOOL") > 0; i++)
				Thread.sleep(100);
			// The interrupt ends the daemon's wait in ALARMAPI.poll, and with it the daemon.
			daemon.interrupt();
			daemon.join();
			return null;
		})[0];

		assertEquals(0, count("DA_MONITOR_ALARMSPOOL"));
		// Rows come out in seq id order, though they were inserted as 2, 1, 3.
		assertEquals(Arrays.asList("ALARM 1 42.5 Major", "ALARM 2 42.5 Minor"), daResults(printed));
	}
}
