/*
 * Stand-in for the alarm server's SNMP constants: the severity names that an alarm may carry,
 * each with its X.733 perceived-severity number.
 */
package com.adc.metrica.alarms.alarmservice.server.alarmexport.snmp;

import java.util.HashMap;
import java.util.Map;

public class SnmpTrapConstantsNumeric
{
	private static final SnmpTrapConstantsNumeric instance = new SnmpTrapConstantsNumeric();

	private final Map<String, Integer> severityMap = new HashMap<String, Integer>();

	private SnmpTrapConstantsNumeric()
	{
		severityMap.put("Indeterminate", 0);
		severityMap.put("Critical", 1);
		severityMap.put("Major", 2);
		severityMap.put("Minor", 3);
		severityMap.put("Warning", 4);
		severityMap.put("Cleared", 5);
	}

	public static SnmpTrapConstantsNumeric getInstance()
	{
		return instance;
	}

	public Map<String, Integer> getSeverityMap()
	{
		return severityMap;
	}
}
