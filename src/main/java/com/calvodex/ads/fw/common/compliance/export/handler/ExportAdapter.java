/*
 * Records an export's lifecycle in ADSExportDetails. createExport inserts a STARTED row for a user
 * and export type and returns its EXPORT_ID. The setters then update that one row by ID as the
 * export gets a name, a status and entry counts. Each setter goes through the private set, which
 * reads the row, changes one column and writes it back.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The exports and their progress, in ADSExportDetails.
 */
public class ExportAdapter
{
	public Long createExport(Long userId, String type) throws DataAccessException
	{
		DataObject dataObject = new DataObject();
		Row row = new Row("ADSExportDetails");
		row.set("LOGIN_ID", userId);
		row.set("EXPORT_TYPE", type);
		row.set("STATUS", "STARTED");
		dataObject.addRow(row);
		CommonUtil.getPersistence().update(dataObject);
		// The ID is read from the row only after the update, so the value returned is whatever the
		// row holds once it is persisted.
		return (Long) row.get("EXPORT_ID");
	}

	/**
	 * Reads, modifies and writes back a single column; the export must already exist, as it does
	 * after createExport.
	 */
	private void set(Long exportId, String column, Object value) throws DataAccessException
	{
		DataObject dataObject = CommonUtil.getPersistence().get("ADSExportDetails", new Criteria(Column.getColumn("ADSExportDetails", "EXPORT_ID"), exportId, QueryConstants.EQUAL));
		Row row = dataObject.getFirstRow("ADSExportDetails");
		row.set(column, value);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	public void setExportName(Long exportId, String exportName) throws DataAccessException
	{
		set(exportId, "EXPORT_NAME", exportName);
	}

	public void updateExportStatus(Long exportId, String status) throws DataAccessException
	{
		set(exportId, "STATUS", status);
	}

	public void updateTotalEntries(Long exportId, long totalEntries) throws DataAccessException
	{
		set(exportId, "TOTAL_ENTRIES", totalEntries);
	}

	public void updateExportedEntries(Long exportId, long exportedEntries) throws DataAccessException
	{
		set(exportId, "EXPORTED_ENTRIES", exportedEntries);
	}
}
