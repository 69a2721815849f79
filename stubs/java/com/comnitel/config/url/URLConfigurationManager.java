/*
 * Stand-in for the configuration service's manager: lookup(component, name) loads the
 * properties file <base URL><component>/<name>.properties.
 */
package com.comnitel.config.url;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class URLConfigurationManager
{
	private final String baseUrl;

	public URLConfigurationManager(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public URLPropertiesConfiguration lookup(String component, String name) throws Exception
	{
		Properties properties = new Properties();
		try (InputStream is = new URL(baseUrl + component + "/" + name + ".properties").openStream())
		{
			properties.load(is);
		}
		return new URLPropertiesConfiguration(properties);
	}
}
