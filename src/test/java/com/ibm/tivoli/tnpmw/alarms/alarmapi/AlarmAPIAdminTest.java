package com.ibm.tivoli.tnpmw.alarms.alarmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlarmAPIAdminTest
{
	private static final String NL = System.lineSeparator();

	private static final String[] FIELDS = { "11", "src", "type", "42.5", "cls", "inst", "pred",
			"cause", "problem", "some text", "up", "7" };

	private static final String DB_URL = "jdbc:standin:jdbc:h2:mem:alarmapi;DB_CLOSE_DELAY=-1";

	private static File configDir;

	private static Connection db;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The log goes to the real stderr, not to what a test captures.
		Logger.getRootLogger();
		configDir = Files.createTempDirectory("alarmapi").toFile();
		System.setProperty("config.url", configDir.toURI().toString());
		writeConfig("15");
		db = DriverManager.getConnection(DB_URL, "sa", "");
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
		try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")"))
		{
			for (int i = 0; i < values.length; i++)
				insert.setObject(i + 1, values[i]);
			insert.execute();
		}
	}

	private static int count(String table) throws Exception
	{
		try (ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + table))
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
		String[] printed = generate("Huge");
		assertEquals("", printed[0]);
		assertTrue(printed[1], printed[1].startsWith("Could not generate the alarm: Invalid severity."));

		printed = generate("Major", "20261317093000");
		assertEquals("", printed[0]);
		assertTrue(printed[1], printed[1].contains("Unparseable event time 20261317093000."));
	}

	@Test
	public void otherArgumentsPrintEveryUsageLine() throws Exception
	{
		String[] lines = run("-x")[1].split(NL);
		assertEquals(7, lines.length);
		assertTrue(lines[0].startsWith("Usage: alarmapi_admin -g"));
		assertTrue(lines[6].contains("-r"));
	}

	@Test
	public void emptySpoolDeletesEveryRowAndCountsThem() throws Exception
	{
		for (int seqId = 1; seqId <= 3; seqId++)
			spool(seqId, "Major");

		assertEquals("3 alarms were deleted from the alarm spool." + NL, run("-e")[0]);
		assertEquals(0, count("DA_MONITOR_ALARMSPOOL"));
	}

	@Test
	public void reportsListsTheReportsBelowDocument1008InPathOrder() throws Exception
	{
		insert("PM_DOCUMENT", 1008, null, "Reports", 1);
		insert("PM_DOCUMENT", 10, 1008, "Weekly", 1);
		insert("PM_DOCUMENT", 11, 10, "Traffic", 2);
		insert("PM_DOCUMENT", 12, 1008, "Daily", 2);
		insert("PM_DOCUMENT", 13, 1008, "Empty", 1);
		insert("PM_DOCUMENT", 14, null, "Outside", 2);

		assertEquals("12 - /Reports/Daily" + NL + "11 - /Reports/Weekly/Traffic" + NL, run("-r")[0]);
	}
}
