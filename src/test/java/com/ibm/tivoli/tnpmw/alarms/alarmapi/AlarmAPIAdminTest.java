package com.ibm.tivoli.tnpmw.alarms.alarmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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

	private static File configDir;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The log goes to the real stderr, not to what a test captures.
		Logger.getRootLogger();
		configDir = Files.createTempDirectory("alarmapi").toFile();
		System.setProperty("config.url", configDir.toURI().toString());
		writeConfig("15");
	}

	private static void writeConfig(String intervalMinutes) throws Exception
	{
		File file = new File(configDir, "alarm_external_api/alarmapi.properties");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(
				"ibm.tivoli.tnpmw.alarms.alarmapi.alarmPublisher=stubs.PrintingAlarmPublisher",
				"ibm.tivoli.tnpmw.alarms.alarmapi.da.intervalMinutes=" + intervalMinutes));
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
}
