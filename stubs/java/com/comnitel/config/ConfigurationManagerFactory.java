/*
 * Stand-in for the configuration service's factory: it hands out a manager that reads
 * properties files below the URL in the system property config.url.
 */
package com.comnitel.config;

import com.comnitel.config.url.URLConfigurationManager;

public class ConfigurationManagerFactory
{
	public static URLConfigurationManager getInstance()
	{
		return new URLConfigurationManager(System.getProperty("config.url"));
	}
}
