package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the product's message bundle (ads_messages.properties) per locale.
 */
public class I18N
{
	private static final I18N INSTANCE = new I18N();
	private final Map<Locale, ADSResourceBundle> bundles = new ConcurrentHashMap<>();

	public static I18N getInstance()
	{
		return INSTANCE;
	}

	/** The bundle of the product's default language, English. */
	public ADSResourceBundle getBundle()
	{
		return getBundle(Locale.ENGLISH);
	}

	public ADSResourceBundle getBundle(Locale locale)
	{
		Locale key = locale == null ? Locale.ENGLISH : locale;
		return bundles.computeIfAbsent(key, l -> new ADSResourceBundle(ResourceBundle.getBundle("ads_messages", l)));
	}
}
