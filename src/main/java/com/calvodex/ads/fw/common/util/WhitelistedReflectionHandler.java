package com.calvodex.ads.fw.common.util;

/**
 * Loads a class by name only when it implements the interface the caller names.
 */
public class WhitelistedReflectionHandler
{
	public Class forName(String className, String module, String interfaceName) throws ClassNotFoundException
	{
		Class loaded = Class.forName(className);
		if (!Class.forName(interfaceName).isAssignableFrom(loaded)) {
			throw new ClassNotFoundException(className + " does not implement " + interfaceName);
		}
		return loaded;
	}
}
