/*
 * The thread first reads the type's LDAP filter and table from ADSADSyncObjects and its phase's
 * attributes from ADSADSyncAttributes. It then pages through the controller's entries, writes the
 * table under a lock shared by every instance, and records LAST_SYNC_TIME. Whatever the outcome,
 * run reports the end of its phase to the run's status object.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONArray;

/**
 * Syncs one object type of a domain for one phase (1 non-ranged view, 2 async view, 3 ranged
 * attributes, 4 total): reads the entries of the type from a domain controller over LDAP, paged,
 * with the domain's credentials, and writes them into the type's table, one row per directory
 * object by its objectGUID. The view phase marks IS_DELETED the rows whose objects are gone. In a
 * multi-DC sync the thread reads one controller and keeps for each column the newest value, on the
 * rows the main sync holds only, leaving their IS_DELETED as it is.
 */
public class AsynchronousADSyncThreadHandler extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(AsynchronousADSyncThreadHandler.class.getName());
	/**
	 * Static, so every sync thread in the JVM writes one table at a time, whatever the table or
	 * domain; each write is a read-modify-write of all of a domain's rows.
	 */
	private static final Object TABLE_LOCK = new Object();
	private final Properties domainProp;
	private final Long objectId;
	private final Integer dataSyncId;
	private final Long regId;
	private final String dcName;
	private final Boolean isMultiDCSync;
	private final int syncPhase;
	/**
	 * Stays empty unless the pool object sets it; only phase 4 reads it, to add the ranged
	 * attributes.
	 */
	private ArrayList<Long> rangedAttrList = new ArrayList<>();

	public AsynchronousADSyncThreadHandler(Properties domainProp, Long objectId, Integer dataSyncId, Long regId, String dcName, Hashtable otherPropertiesHash, Boolean isMultiDCSync, int syncPhase)
	{
		this.domainProp = domainProp;
		this.objectId = objectId;
		this.dataSyncId = dataSyncId;
		this.regId = regId;
		this.dcName = dcName;
		this.isMultiDCSync = isMultiDCSync;
		this.syncPhase = syncPhase;
	}

	public void setRangedAttrList(ArrayList<Long> rangedAttrList)
	{
		this.rangedAttrList = rangedAttrList;
	}

	public int getSyncPhase()
	{
		return syncPhase;
	}

	@Override
	public void run()
	{
		try {
			// Failures are logged here and not rethrown, so the finally block runs in every case.
			sync();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Sync of object " + objectId + " failed for " + domainProp.get("DOMAIN_NAME"), e);
		} finally {
			// Counting in finally keeps the phase counts correct on failure too; a lost count
			// would leave the run incomplete, and awaitCompletion would then wait its whole
			// timeout. The object is null when regId is null or was never registered on this node.
			ADSyncStatusObject statusObject = ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId);
			if (statusObject != null) {
				statusObject.syncThreadEnded(syncPhase);
			}
		}
	}

	private void sync() throws Exception
	{
		Row objectRow = CommonUtil.getPersistence().get("ADSADSyncObjects", new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectId, QueryConstants.EQUAL)).getFirstRow("ADSADSyncObjects");
		// Maps LDAP name to column name in row order; a repeated LDAP name keeps the last column.
		Map<String, String> attributeColumns = new LinkedHashMap<>();
		Iterator attributes = CommonUtil.getPersistence().get("ADSADSyncAttributes", new Criteria(Column.getColumn("ADSADSyncAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL)).getRows("ADSADSyncAttributes");
		while (attributes.hasNext()) {
			Row attribute = (Row) attributes.next();
			long phase = (Long) attribute.get("SYNC_PHASE");
			// Phase 4 also takes phase-3 attributes when this object is in the ranged list. For
			// example, with syncPhase 4, an attribute row of phase 3 and objectId in
			// rangedAttrList, the attribute is included.
			if (phase == syncPhase || (syncPhase == 4 && phase == 3 && rangedAttrList != null && rangedAttrList.contains(objectId))) {
				attributeColumns.put((String) attribute.get("LDAP_NAME"), (String) attribute.get("COLUMN_NAME"));
			}
		}
		Map<String, Map<String, Object>> entries = readEntries((String) objectRow.get("LDAP_FILTER"), attributeColumns);
		writeRows((String) objectRow.get("TABLE_NAME"), entries);
	}

	private Map<String, Map<String, Object>> readEntries(String filter, Map<String, String> attributeColumns) throws Exception
	{
		// A multi-DC thread reads its assigned controller; any other thread reads the first
		// controller of DC_LIST.
		String controller = dcName != null ? dcName : ((List<String>) domainProp.get("DC_LIST")).get(0);
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + controller);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, String.valueOf(domainProp.get("USER_NAME")));
		env.put(Context.SECURITY_CREDENTIALS, String.valueOf(domainProp.get("PASSWORD")));
		List<String> ldapNames = new ArrayList<>(attributeColumns.keySet());
		// objectGUID is always requested, because it is the key that matches an entry to its table
		// row.
		ldapNames.add("objectGUID");
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(ldapNames.toArray(new String[0]));
		Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
		LdapContext context = new InitialLdapContext(env, null);
		try {
			byte[] cookie = null;
			do {
				// Pages of 200 entries; the control is critical, so a server that cannot page
				// fails the search rather than returning unpaged results. The first page goes out
				// with a null cookie.
				context.setRequestControls(new Control[]{new PagedResultsControl(200, cookie, Control.CRITICAL)});
				NamingEnumeration<SearchResult> results = context.search((String) domainProp.get("DEFAULT_NAMING_CONTEXT"), filter, controls);
				while (results.hasMore()) {
					SearchResult result = results.next();
					Attribute guid = result.getAttributes().get("objectGUID");
					// An entry without objectGUID cannot be matched to a row, so it is dropped.
					if (guid == null) {
						continue;
					}
					Map<String, Object> values = new HashMap<>();
					for (Map.Entry<String, String> attributeColumn : attributeColumns.entrySet()) {
						values.put(attributeColumn.getValue(), readValue(result, attributeColumn.getKey()));
					}
					// A second entry with the same key replaces the first.
					entries.put(String.valueOf(guid.get()), values);
				}
				// Reset before reading the response, so a page that returns no cookie ends the
				// loop and does not repeat the previous one.
				cookie = null;
				for (Control control : context.getResponseControls() == null ? new Control[0] : context.getResponseControls()) {
					if (control instanceof PagedResultsResponseControl) {
						cookie = ((PagedResultsResponseControl) control).getCookie();
					}
				}
			} while (cookie != null && cookie.length > 0);
		} finally {
			context.close();
		}
		return entries;
	}

	/** A multi-valued attribute is kept as a JSON array of its values. */
	private static Object readValue(SearchResult result, String ldapName) throws Exception
	{
		Attribute attribute = result.getAttributes().get(ldapName);
		if (attribute == null) {
			// A missing attribute is stored as null. distinguishedName is the exception: it falls
			// back to the entry's full name from the search result.
			return ldapName.equalsIgnoreCase("distinguishedName") ? result.getNameInNamespace() : null;
		}
		// member and memberOf are always written as a JSON array, even with one value. An
		// attribute with no values yields "[]".
		if (attribute.size() == 1 && !ldapName.equalsIgnoreCase("member") && !ldapName.equalsIgnoreCase("memberOf")) {
			return String.valueOf(attribute.get());
		}
		JSONArray values = new JSONArray();
		for (int i = 0; i < attribute.size(); i++) {
			values.put(String.valueOf(attribute.get(i)));
		}
		return values.toString();
	}

	private void writeRows(String tableName, Map<String, Map<String, Object>> entries) throws Exception
	{
		String domainName = (String) domainProp.get("DOMAIN_NAME");
		Long domainId = Long.valueOf(String.valueOf(domainProp.get("DOMAIN_ID")));
		// The whole load, compare and update of the domain's rows runs under the lock, including
		// recordSync, so two threads never merge against the same stale snapshot.
		synchronized (TABLE_LOCK) {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			// Holds the GUIDs that matched an existing row, so the insert loop below adds only new
			// objects.
			Set<String> seen = new HashSet<>();
			Iterator rows = dataObject.getRows(tableName);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Map<String, Object> values = entries.get((String) row.get("OBJECT_GUID"));
				if (values != null) {
					seen.add((String) row.get("OBJECT_GUID"));
					setValues(row, values);
					// A plain sync clears IS_DELETED on any object seen again. A multi-DC sync
					// keeps the stored flag.
					row.set("IS_DELETED", isMultiDCSync ? row.get("IS_DELETED") : false);
					dataObject.updateRow(row);
				} else if (syncPhase == 1 && !isMultiDCSync && !Boolean.TRUE.equals(row.get("IS_DELETED"))) {
					row.set("IS_DELETED", true);
					dataObject.updateRow(row);
				}
			}
			for (Map.Entry<String, Map<String, Object>> entry : entries.entrySet()) {
				// A multi-DC sync never inserts; it only updates rows that already exist for the
				// domain.
				if (!isMultiDCSync && !seen.contains(entry.getKey())) {
					Row row = new Row(tableName);
					row.set("DOMAIN_ID", domainId);
					row.set("DOMAIN_NAME", domainName);
					row.set("OBJECT_GUID", entry.getKey());
					row.set("IS_DELETED", false);
					setValues(row, entry.getValue());
					dataObject.addRow(row);
				}
			}
			// All updates and inserts go to the database in this single call.
			CommonUtil.getPersistence().update(dataObject);
			recordSync(domainName);
		}
	}

	/** In a multi-DC sync a value replaces the stored one only when it is newer (larger). */
	private void setValues(Row row, Map<String, Object> values)
	{
		for (Map.Entry<String, Object> value : values.entrySet()) {
			Object stored = row.get(value.getKey());
			// Both values are compared as long integers parsed from their text. For example, with
			// a stored "130", a new "125" is skipped and a new "140" is written. A null never
			// replaces a stored value; when nothing is stored, the new value is written even if it
			// is null.
			if (isMultiDCSync && stored != null && (value.getValue() == null || Long.parseLong(String.valueOf(value.getValue())) <= Long.parseLong(String.valueOf(stored)))) {
				continue;
			}
			// Outside multi-DC, every value overwrites, null included.
			row.set(value.getKey(), value.getValue());
		}
	}

	private void recordSync(String domainName) throws Exception
	{
		// Finds the record by domain name, object and data sync id together; the lookup inserts
		// the record on a first sync and updates it afterwards.
		Criteria criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
		DataObject synchronization = CommonUtil.getPersistence().get("ADSADSynchronization", criteria);
		Row row = synchronization.getFirstRow("ADSADSynchronization");
		if (row == null) {
			row = new Row("ADSADSynchronization");
			row.set("DOMAIN_NAME", domainName);
			row.set("OBJECT_ID", objectId);
			row.set("DATA_SYNC_ID", dataSyncId);
			// Milliseconds since the epoch, taken when the write finishes.
			row.set("LAST_SYNC_TIME", System.currentTimeMillis());
			synchronization.addRow(row);
		} else {
			row.set("LAST_SYNC_TIME", System.currentTimeMillis());
			synchronization.updateRow(row);
		}
		CommonUtil.getPersistence().update(synchronization);
	}
}
