/*
 * Stand-in for one configuration read by the configuration service: the loaded properties.
 */
package com.comnitel.config.url;

import java.util.Properties;

public class URLPropertiesConfiguration
{
	private final Properties properties;

	public URLPropertiesConfiguration(Properties properties)
	{
		this.properties = properties;
	}

	public Properties getProperties()
	{
		return properties;
	}
}
