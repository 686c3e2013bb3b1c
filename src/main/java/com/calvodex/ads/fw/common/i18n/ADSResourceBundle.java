package com.calvodex.ads.fw.common.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The product's messages for one locale; a key without text resolves to itself.
 */
public class ADSResourceBundle extends ResourceBundle
{
	private final ResourceBundle messages;

	public ADSResourceBundle(ResourceBundle messages)
	{
		this.messages = messages;
	}

	@Override
	public Object handleGetObject(String key)
	{
		try {
			return messages.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** The key's text with {0}, {1}, ... filled from the parameters. */
	public String handleGetObject(String key, Object[] params)
	{
		String text = (String) handleGetObject(key);
		for (int i = 0; params != null && i < params.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(params[i]));
		}
		return text;
	}

	@Override
	public Enumeration<String> getKeys()
	{
		return Collections.enumeration(messages.keySet());
	}
}
