/*
 * Reads every ADSFeatures row into one JSON object keyed by FEATURE_NAME. Each value is the row's
 * FEATURE_PARAMS JSON with IS_ENABLED added. isFeatureConfigured rereads the whole table on each
 * call and checks one name.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The product's features (ADSFeatures): each name with IS_ENABLED and the feature's own parameters.
 */
public class FeatureUtil
{
	private static final Logger LOGGER = Logger.getLogger(FeatureUtil.class.getName());

	public static JSONObject getFeatures()
	{
		JSONObject features = new JSONObject();
		try {
			Iterator rows = CommonUtil.getPersistence().get("ADSFeatures", null).getRows("ADSFeatures");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject feature = row.get("FEATURE_PARAMS") == null ? new JSONObject() : new JSONObject((String) row.get("FEATURE_PARAMS"));
				// Only a Boolean TRUE counts as enabled; null or a value of any other type gives
				// false.
				feature.put("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED")));
				features.put((String) row.get("FEATURE_NAME"), feature);
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while reading the features", e);
		}
		return features;
	}

	public static boolean isFeatureConfigured(String featureName)
	{
		JSONObject feature = getFeatures().optJSONObject(featureName);
		// An unknown name makes optJSONObject return null, so the result is false.
		return feature != null && feature.optBoolean("IS_ENABLED");
	}
}
