/*
 * Stand-in for the Oracle server: a JDBC driver for URLs jdbc:standin:<H2 URL>. It opens H2 in
 * its Oracle mode, creates the schema and the ALARMAPI.POLL procedure, and hands every statement
 * on to H2, rewriting on the way only the Oracle syntax that H2 cannot parse.
 */
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class StandInDriver implements Driver
{
	private static final String PREFIX = "jdbc:standin:";

	private static final String[][] REWRITES = {
			// An outer join written with (+) on a derived table
			{ "FROM (\\w+ \\w+), (\\(.*?\\) \\w+) WHERE ([\\w.]+=[\\w.]+) \\(\\+\\) AND ",
					"FROM $1 LEFT JOIN $2 ON $3 WHERE " },
			// The leaves of a tree walked with START WITH and CONNECT BY, each with its path
			{ "^(?<head>.*)\\( SELECT SYS_CONNECT_BY_PATH\\((?<name>\\w+),(?<separator>'[^']*')\\) "
					+ "(?<path>\\w+),(?<type>\\w+),(?<id>\\w+) FROM (?<table>\\w+) WHERE connect_by_isleaf = 1 "
					+ "START WITH (?<start>\\w+ = \\w+) CONNECT BY PRIOR (?<prior>\\w+) = (?<child>\\w+) \\)",
					"WITH RECURSIVE T(${path},${type},${id}) AS (SELECT ${separator} || ${name},${type},${id} "
							+ "FROM ${table} WHERE ${start} UNION ALL SELECT T.${path} || ${separator} || C.${name},"
							+ "C.${type},C.${id} FROM T JOIN ${table} C ON T.${prior} = C.${child}) ${head}"
							+ "( SELECT ${path},${type},${id} FROM T WHERE NOT EXISTS "
							+ "(SELECT 1 FROM ${table} C WHERE T.${prior} = C.${child}) )" },
			// A procedure called without brackets
			{ "\\{CALL ([\\w.]+)\\}", "CALL $1()" } };

	static
	{
		try
		{
			DriverManager.registerDriver(new StandInDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;

		Connection connection = DriverManager.getConnection(url.substring(PREFIX.length()) + ";MODE=Oracle", info);
		try (Statement statement = connection.createStatement())
		{
			statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			statement.execute("CREATE SCHEMA IF NOT EXISTS ALARMAPI");
			statement.execute("CREATE ALIAS IF NOT EXISTS ALARMAPI.POLL FOR 'stubs.StandInDriver.poll'");
		}
		return (Connection) wrap(connection, Connection.class);
	}

	/**
	 * Stands for the server's ALARMAPI.poll procedure, which the spool daemon calls between scans.
	 */
	public static void poll() throws InterruptedException
	{
		Thread.sleep(1000);
	}

	private static Object wrap(Object target, Class<?> type)
	{
		return Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
					{
						if (method.getName().matches("prepare.*|execute.*|addBatch|nativeSQL")
								&& args != null && args[0] instanceof String)
						{
							for (String[] rewrite : REWRITES)
								args[0] = ((String) args[0]).replaceAll(rewrite[0], rewrite[1]);
						}

						try
						{
							Object result = method.invoke(target, args);
							return method.getName().equals("createStatement") ? wrap(result, Statement.class) : result;
						}
						catch (InvocationTargetException e)
						{
							throw e.getCause();
						}
					}
				});
	}

	public boolean acceptsURL(String url)
	{
		return url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
