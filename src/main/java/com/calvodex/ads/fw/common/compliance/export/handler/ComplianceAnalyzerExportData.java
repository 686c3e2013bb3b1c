/*
 * Builds a compliance-analyzer export for one policy, as a single PDF rules item or as per-source
 * CSV tables. init reads the request, resolves which sources to cover and opens the output file.
 * When the export is scheduled or a run is requested, it also runs the analysis and waits for it,
 * so that populateExportData reads fresh results. populateExportData turns the act results into
 * ExportItems appended to exportItemList. The selected sources drive the filter on the data, the
 * progress totals, the CSV loop and the PDF parameters.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.compliance.export.design.ComplianceAnalyzerItextDesign;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.export.compliance.ComplianceExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceAnalyzerExportData extends ComplianceExportData {

    /**
     * Sources the export covers; also sets the progress total and, for CSV, the number of outer
     * loop passes.
     */
    private JSONArray selectedSources;
    /**
     * Holds the policy's layout rows and the source filter, and is the input from which act
     * results are read.
     */
    private ComplianceData complianceData;
    private Long policyID;
    private String layoutDescription;

    private static Logger logger = Logger.getLogger(ComplianceAnalyzerExportData.class.getName());
    private String scheduleName = null;
    /**
     * True when the policy is not predefined; decided once in init and passed to both the data
     * loader and the analysis scheduler.
     */
    private boolean isCustomCompliance = false;

    /**
     * Must run before completeModuleExport, because it sets the file, design, sources and export
     * items that the later steps use; POLICY_ID is required, since getLong throws when it is
     * absent.
     */
    @Override
    public void init(Long exportId, JSONObject requestObject) throws Exception {
        super.init(exportId, requestObject);
        setExportMode(requestObject.optInt("EXPORT_MODE", 7));
        policyID = requestObject.getLong("POLICY_ID");
        // An explicit IS_PREDEFINED flag in the request avoids the database lookup; without it the
        // policy table decides.
        if (requestObject.has("IS_PREDEFINED")){
            isCustomCompliance=!requestObject.optBoolean("IS_PREDEFINED");
        }
        else {
            isCustomCompliance = !ComplianceDBUtil.isPredefinedCompliance(policyID);
        }
        complianceData=new ComplianceData(policyID,isCustomCompliance);
        // The first ADSLayout row supplies both the bundle key for the display name and the key
        // for the description shown in the PDF.
        Row layoutRow= complianceData.getDataObject().getFirstRow("ADSLayout");
        String layoutName = (String)layoutRow.get("LAYOUT_NAME");
        layoutDescription=(String)layoutRow.get("DESCRIPTION");

        // Only a scheduled export with EXPORT_NAME gets a schedule name, which then appears in the
        // file name and on the PDF index page.
        if(isScheduled() && requestObject.has("EXPORT_NAME")){
            scheduleName = requestObject.getString("EXPORT_NAME");
        }

        setExportName(resourceBundle.getString("ads.compliance.security_posture")+" - "+resourceBundle.getString(layoutName));
        exportAdapter.setExportName(getExportId(), getExportName());

        String exportDirectory = ObjectFactory.getServiceProperty("compliance_analyzer_export_dir", "Compliance Analyzer");

        if (isScheduled()) {
            // Scheduled runs add the layout and schedule name to the file name.
            setOutFileName(exportDirectory + File.separator + getExportFileName(resourceBundle.getString(layoutName) + "_"+scheduleName)+"."+getType());
        }
        else{
            setOutFileName(exportDirectory + File.separator + getExportFileName() + "." +getType());
        }

        // The stream is opened here, before any data is gathered, under the requesting user's file
        // area.
        setOutputStream(ObjectFactory.getInstance().getFileAdapter().writeFile(getUserId(), getOutFileName()));

        setDesign(new ComplianceAnalyzerItextDesign(getLocale()));
        setBackgroundPageColor(ComplianceAnalyzerItextDesign.BACKGROUND_COLOR);

        // A single String source is turned into a domain name and wrapped in a one-element array.
        // A JSONArray is used as given. When the key is absent, the sources configured for the
        // policy are used. Any other type applies no source filter, and the export then covers
        // the configured sources.
        Object source = requestObject.opt("SELECTED_SOURCE");
        if(source != null) {
            if (source instanceof String) {
                selectedSources = new JSONArray().put(ComplianceRuleADGPOUtil.getDomainName((String) source));
            } else if (source instanceof JSONArray) {
                selectedSources = (JSONArray) source;
            }
        }else{
            selectedSources = ComplianceDBUtil.getConfiguredSourceList(policyID);
        }

        // A non-null list becomes the data filter; the fallback below only fills the list for
        // counting and iteration and sets no filter.
        if (selectedSources !=null) {
            complianceData.setSelectedSourceFilter(selectedSources);
        }
        else {
            selectedSources = ComplianceDBUtil.getConfiguredSourceList(policyID);
        }

        // Analysis must finish before populateExportData reads results; a failed start, a failed
        // wait or an exception is only logged, and the export then goes on with whatever results
        // are stored.
        if (isScheduled() || (requestObject.has("RUN_ANALYSIS") && requestObject.getBoolean("RUN_ANALYSIS"))) {
            try {
                if (!ComplianceSchedulerUtil.initiateAnalysisInSequence(policyID, isCustomCompliance, selectedSources) || !ComplianceSchedulerUtil.waitTillAnalysisCompletes(policyID, isCustomCompliance)) {
                    logger.log(Level.SEVERE, "There is some problem in running analysis for Policy {0}", new Object[]{policyID});
                }
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception while Running Analysis schedules - {0}",e);
            }
        }
        setupdateExportEntries(false);
        populateExportData();

    }

    /**
     * Marks the export COMPLETED and, for scheduled runs, saves history and mails the result; any
     * exception is logged and true is still returned.
     */
    @Override
    public boolean completeModuleExport() {
        try {
            exportAdapter.updateExportStatus(getExportId(), "COMPLETED");
            if (isScheduled()) {
                ComplianceHandler.saveHistoryAndSendMail(this);
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Compliance Analyzer Export Issue Occurred when sending mail - {0}",e);
        }
        return true;
    }

    /**
     * Records the start time later shown as the generate time on the PDF index, sets status
     * EXPORTING, then fetches the act results once and shares them across all sources.
     */
    private void populateExportData() throws Exception {
        setStartedTime(System.currentTimeMillis());
        exportAdapter.updateExportStatus(getExportId(), "EXPORTING");
        // The boolean passed is true only when export mode is 6.
        JSONArray actList = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, resourceBundle, (getExportMode() == 6),false);

        // Progress total is the number of sources; only the CSV branch advances the exported
        // count.
        exportAdapter.updateTotalEntries(getExportId(), selectedSources.length());
        // PDF output is one COMPLIANCE_RULES item over the whole act list; the design lays it out
        // from the params, which carry the description text, sources, mode and id.
        if(getType().equals("pdf")) {
            JSONObject exportParams = new JSONObject();
            exportParams.put("DESCRIPTION",resourceBundle.getString(layoutDescription));
            exportParams.put("SELECTED_SOURCE", selectedSources);
            exportParams.put("EXPORT_MODE",getExportMode() );
            exportParams.put("EXPORT_ID",getExportId());

            ListDataSource dataSource = new ListDataSource();
            ComplianceExportDataList dataList = new ComplianceExportDataList(actList);
            dataSource.init(0, 1000L, dataList);

            ExportItem rulesExportItem = new ExportItem();
            rulesExportItem.setParams(exportParams);
            rulesExportItem.setType("COMPLIANCE_RULES");
            rulesExportItem.setDataSource(dataSource);
            exportItemList.add(rulesExportItem);
        }
       else if (getType().equals("csv")) {
            for (int i = 0; i < selectedSources.length(); i++) {
                String source = selectedSources.getString(i);

                // Chart details map status keys to counts for this source; the keys double as
                // bundle keys for the row labels.
                JSONObject chartData = ((ComplianceAnalyzerItextDesign) getDesign()).getChartDetails(actList, source);

                ExportItem overviewExportItem = new ExportItem();
                ArrayList<ExportItem> summaryExportItems = new ArrayList<ExportItem>();

                JSONArray dataList = new JSONArray();
                dataList.put(new JSONObject().put("data", resourceBundle.getString("ads.common.text.status") + "," + resourceBundle.getString("ads.common.text.percentage")));
                int total = 0;

                for (String key : chartData.keySet()) {
                    total += chartData.optInt(key);
                }

                // Each percentage is rounded on its own, e.g. counts 3 and 1 give a total of 4,
                // then 75 % and 25 %; three equal counts give 33 % each, summing to 99. With a
                // total of 0 the division yields NaN and Math.round gives 0 %.
                for (String key : chartData.keySet()) {
                    dataList.put(new JSONObject().put("data", resourceBundle.getString(key) + "," + (Math.round(chartData.optDouble(key) / total * 100)) + " %"));
                }

                // This table is added at once, ahead of the overview item created earlier, which
                // is added only after the act loop.
                ExportItem exportItem = new ExportItem();
                exportItem.setTitle(getExportName() + " - " + escapeCSV(source));
                exportItem.setIndexNeeded(false);
                DataSource dataSource = new ListDataSource();
                dataSource.init(0, getExportId(), new ComplianceExportDataList(dataList));
                exportItem.setDataSource(dataSource);
                exportItemList.add(exportItem);

                dataList = new JSONArray();
                dataList.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.rules") + "," + resourceBundle.getString("ads.common.text.status")));

                // Each act with an entry under this source adds one overview row and may add a
                // summary and a detail table.
                for (int k = 0; k < actList.length(); k++) {
                    JSONObject actDetails = actList.getJSONObject(k);
                    JSONObject actData = actDetails.optJSONObject("ACT_DATA");

                    if (actData.has(source)) {
                        String sourceType = null;

                        // RESULT_TYPE sits on the act-level data, so it is read before actData is
                        // narrowed to the source; its first column names the field that labels
                        // each detail row.
                        if (actData.has("RESULT_TYPE")) {
                            sourceType = actData.getJSONObject("RESULT_TYPE").optJSONArray("COLUMNS").getString(0);
                        }

                        actData = actData.optJSONObject(source);
                        if (actData != null) {
                            // An act entry without STATUS_ID is shown with status code 7.
                            int status = actData.optInt("STATUS_ID", 7);

                            dataList.put(new JSONObject().put("data", resourceBundle.getString(actDetails.getString("ACT_NAME")) + "," + resourceBundle.getString(ComplianceAnalyzerConstants.ResponseStatusCode.getCode(status).getDisplayText())));

                            // Summary counts default to 0 when a key is missing, so the table
                            // always has four rows.
                            if (actData.has("STATUS_RESULT_TABLE_LIST")) {
                                JSONObject json = actData.getJSONObject("STATUS_RESULT_TABLE_LIST");
                                JSONArray summaryDataList = new JSONArray();

                                summaryDataList.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.all_source") + "," + json.optInt("ALL", 0)));
                                summaryDataList.put(new JSONObject().put("data", resourceBundle.getString(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText()) + "," + json.optInt("UNABLE_VERIFY", 0)));
                                summaryDataList.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.success_source") + "," + json.optInt("SUCCESS", 0)));
                                summaryDataList.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.failed_source") + "," + json.optInt("FAILED", 0)));

                                ExportItem ruleDetails = new ExportItem();
                                ruleDetails.setTitle(resourceBundle.getString(actDetails.optString("ACT_NAME")) + " - " + resourceBundle.getString("ads.common.text.summary"));
                                dataSource = new ListDataSource();
                                dataSource.init(0, getExportId(), new ComplianceExportDataList(summaryDataList));
                                ruleDetails.setDataSource(dataSource);
                                ruleDetails.setIndexNeeded(false);
                                summaryExportItems.add(ruleDetails);
                            }

                            // Detail rows need both a known column and a result list; each row
                            // pairs the escaped column value with the bundle text of its STATUS
                            // VALUE.
                            if (sourceType != null && actData.has("RESULT_LIST")) {
                                JSONArray sourceData = actData.getJSONArray("RESULT_LIST");
                                JSONArray summaryDataList = new JSONArray();
                                summaryDataList.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.analyzer.column." + sourceType.toLowerCase()) + "," + resourceBundle.getString("ads.common.text.status")));

                                for (int j = 0; j < sourceData.length(); j++) {
                                    JSONObject json = sourceData.getJSONObject(j);
                                    summaryDataList.put(new JSONObject().put("data", escapeCSV(json.optString(sourceType)) + "," + resourceBundle.getString(json.optJSONObject("STATUS").optString("VALUE"))));
                                }

                                ExportItem ruleDetails = new ExportItem();
                                ruleDetails.setTitle(resourceBundle.getString(actDetails.optString("ACT_NAME")) + " - " + resourceBundle.getString("ads.compliance.export.source_details"));
                                dataSource = new ListDataSource();
                                dataSource.init(0, getExportId(), new ComplianceExportDataList(summaryDataList));
                                ruleDetails.setDataSource(dataSource);
                                summaryExportItems.add(ruleDetails);
                            }
                        }
                    }
                }

                overviewExportItem.setTitle(resourceBundle.getString("ads.compliance.export.rules_overview"));
                dataSource = new ListDataSource();
                dataSource.init(0, getExportId(), new ComplianceExportDataList(dataList));
                overviewExportItem.setDataSource(dataSource);
                exportItemList.add(overviewExportItem);

                // Per-rule tables follow the overview so each source's block stays together in the
                // file.
                if (!summaryExportItems.isEmpty()) {
                    exportItemList.addAll(summaryExportItems);
                }

                // Progress is counted per finished source, so i + 1 reaches the total set above
                // after the last one.
                exportAdapter.updateExportedEntries(getExportId(), i + 1);
            }
        }
    }

    /**
     * Replaces each , (comma) in the text so that it does not break a CSV row
     *
     * @param text Text that should be escaped
     * @return Text with every comma replaced by " | "
     */
    private String escapeCSV(String text) {
        // Rows are built by joining two columns with a comma, so a comma inside a source name or
        // value would split the row; replaceAll takes a regex, but a plain comma has no special
        // meaning there.
        return text.replaceAll(",", " | ");
    }

    /**
     * Only PDF exports get index-page data; any other type returns an empty object.
     */
    @Override
    public JSONObject getIndexParams() {
        JSONObject jsonObject = new JSONObject();
        if ("pdf".equalsIgnoreCase(getType())) {
            JSONArray tableValues = new JSONArray();
            // Rows are added in order: generate time first, then the schedule name when one was
            // set in init.
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.generateTime"), getDateTimefromSeconds(getStartedTime())));
            if(scheduleName != null){
                tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.schedule_name"),scheduleName));
            }
            jsonObject.put("tableValues", tableValues);

            //Index Page
            jsonObject.put("reportName", super.getExportName());
            jsonObject.put("SELECTED_SOURCE", selectedSources);
            // The image path is the server.home property joined to the configured image entry,
            // which defaults to empty.
            jsonObject.put("indexImagePath", System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("export.main_image", ""));
        }
        return jsonObject;
    }
}
