/*
 * Shared string constants and one status enum for the compliance analyzer, grouped into nested
 * holder classes by use. RequestConstants supplies the request parameter names and response keys
 * read and written by the analyzer API, along with database table and column names. Other groups
 * hold result status words, dotted display keys, count buckets, analyzer modes, schedule states,
 * result-list column names and well-known account names. The ResponseStatusCode enum links numeric
 * status ids to the same dotted keys that ResultStatusConstants holds as plain strings.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.constants;

public class ComplianceAnalyzerConstants
{
	/**
	 * Keys shared by request parameters and JSON responses, plus table and column names. Some
	 * values repeat under different names, so such constants resolve to the same key.
	 */
	public static class RequestConstants
	{

		public static final String RULE_DATA = "RULE_DATA";
		public static final String POLICY_ID = "POLICY_ID";
		public static final String SOURCE_NAME = "SOURCE_NAME";
		public static final String SELECTED_SOURCE = "SELECTED_SOURCE";
		public static final String IS_SELECTED = "IS_SELECTED";
		public static final String NAME = "NAME";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String ACT_ID = "ACT_ID";
		public static final String DOMAIN_LIST = "DOMAIN_LIST";
		public static final String IS_PREDEFINED = "IS_PREDEFINED";
		public static final String IS_ANALYSIS_RUNNING = "IS_ANALYSIS_RUNNING";
		public static final String LAST_ANALYSED_TIME = "LAST_ANALYSED_TIME";
		public static final String OFFICIAL_LINK = "OFFICIAL_LINK";
		public static final String DISCLAIMER = "DISCLAIMER";
		public static final String SOURCE = "SOURCE";
		public static final String ANALYSIS_STATUS = "ANALYSIS_STATUS";
		public static final String STATUS_ID = "STATUS_ID";
		public static final String ID = "ID";
		public static final String PARAM_DATA = "PARAM_DATA";
		/**
		 * PARAM_NAME has the same value as NAME ("NAME"), so both write or read one JSON key.
		 */
		public static final String PARAM_NAME = "NAME";
		public static final String PARAM_VALUE = "VALUE";
		public static final String DEFAULT_VALUE = "DEFAULT";
		public static final String PARAM_TYPE = "TYPE";
		/**
		 * Typed as Object rather than String. It still works as a lookup key because HashMap.get
		 * accepts any Object, which is how the API reads it from the schedule details.
		 */
		public static final Object LAST_EXECUTED_TIME = "LAST_EXECUTED_TIME";
		public static final String SCHEDULE_ANALYZER_DETAILS = "SCHEDULE_ANALYZER_DETAILS";
		public static final String EXPORT = "EXPORT";
		public static final String ACT_LIST = "ACT_LIST";
		public static final String ACT_NAME = "ACT_NAME";
		public static final String ACT_DATA = "ACT_DATA";
		public static final String FILE_ID = "FILE_ID";
		public static final String FILE_NAME = "FILE_NAME";
		public static final String REPORT_DATA = "REPORT_DATA";
		public static final String RESULT_TYPE = "RESULT_TYPE";
		public static final String ACT_TYPE = "ACT_TYPE";
		public static final String SCHEDULE_EXPORT_DATA = "SCHEDULE_EXPORT_DATA";
		public static final String RUN_ANALYSIS = "RUN_ANALYSIS";
		public static final String SCHEDULE_STATUS = "SCHEDULE_STATUS";
		public static final String FILTER_CRITERIA = "FILTER_CRITERIA";
		/**
		 * Table names rather than JSON keys, used where the analyzer queries stored directory
		 * data.
		 */
		public static final String USER_TABLE = "ADSADUserGeneralDetails";
		public static final String ADSADGPODETAILS = "ADSADGPODetails";
		public static final String ADSGPOSETTINGDETAILS = "ADSGPOSettingDetails";
		public static final String ADSADOUGENERALDETAILS = "ADSADOUGeneralDetails";
		public static final String GROUP_TABLE = "ADSADGroupGeneralDetails";
		public static final String SYNC_TABLE = "ADSADSyncObjects";
		public static final String OBJECT_TYPE = "OBJECT_TYPE";
		public static final String OBJECT_CLASS = "OBJECT_CLASS";
		public static final String LAST_LOGON_TIMESTAMP = "LAST_LOGON_TIMESTAMP";
		public static final String LAST_LOGON_TIME = "LAST_LOGON_TIME";
		public static final String PASSWORD_LAST_SET = "PASSWORD_LAST_SET";
		public static final String COMMON_NAME = "COMMON_NAME";
		public static final String ADSOBJECTTABLES = "ADSADObjectTables";
		public static final String ADSOBJECTS = "ADSADObjects";
		public static final String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
		public static final String OU_DN_NAME = "OU_DN_NAME";
		public static final String GP_LINK = "GP_LINK";
		public static final String GP_OPTIONS = "GP_OPTIONS";
		public static final String FAILURE = "FAILURE";
		public static final String IS_DELETED = "IS_DELETED";
		public static final String GPO_FLAGS = "GPO_FLAGS";
		public static final String GUID = "GUID";
		public static final String RULE_VALUE = "RULE_VALUE";
		public static final String RULE_NAME = "RULE_NAME";
		public static final String CONTEXT = "CONTEXT";
		public static final String CONNECTION_INFO = "CONNECTION_INFO";
		public static final String DATA = "DATA";
		public static final String GPO_INFO = "GPO_INFO";
		public static final String OPERATION_ID = "OPERATION_ID";
		public static final String GPO_DN = "GPO_DN";
		public static final String ENABLED = "ENABLED";
		public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";
		public static final String DOMAIN_ID = "DOMAIN_ID";
		public static final String DOMAIN_NAME = "DOMAIN_NAME";

		public static final String PRIMARY_DC = "PRIMARY_DC";
		public static final String DC_LIST = "DC_LIST";
		public static final String USERNAME = "USERNAME";
		public static final String USER_NAME = "USER_NAME";
		public static final String PASSWORD = "PASSWORD";
		public static final String GPO_GUIDS = "GPO_GUIDS";
		public static final String SOURCE_ID = "SOURCE_ID";

		/**
		 * Lowercase "params" is the request parameter that saveAnalysisSchedule parses as JSON
		 * before reading SCHEDULE_REQUEST_PARAMS from it.
		 */
		public static final String PARAMS = "params";
		public static final String SCHEDULE_REQUEST_PARAMS = "SCHEDULE_REQUEST_PARAMS";
		public static final String SCHEDULE_ID = "SCHEDULE_ID";

		public static final String USER_REPORT = "user_report";
		public static final String COMPUTER_REPORT = "computer_report";
		public static final String GROUP_REPORT = "group_report";
		public static final String ORGANIZATIONALUNIT = "organizationalUnit";
		public static final String GROUPPOLICYCONTAINER = "groupPolicyContainer";
		public static final String TYPE = "TYPE";
		public static final String TABLE = "TABLE";
		public static final String COLUMNS = "COLUMNS";
		public static final String TABLE_NAME = "TABLE_NAME";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String DEFAULT_NAMING_CONTEXT = "DEFAULT_NAMING_CONTEXT";
		public static final String OBJECT_ID = "OBJECT_ID";
		public static final String CRITERIA = "CRITERIA";
		public static final String COMPLIANCE_RULE_RESULT_LIST_TABLE_NAME = "ComplianceRuleResultList";
		public static final String IS_MULTI_DC_SYNC = "IS_MULTI_DC_SYNC";
		public static final String SECURITY_POSTURE = "SECURITY_POSTURE";
	}

	/**
	 * SUCCESS, FAILED and MANUAL_VERIFICATION are literal words, while the STATUS_* constants are
	 * dotted keys identical to the ResponseStatusCode display texts.
	 */
	public static class ResultStatusConstants
	{
		public static final String SUCCESS = "Success";
		public static final String FAILED = "Failed";
		public static final String MANUAL_VERIFICATION = "Manual Verification";

		public static final String STATUS_RESULT_TABLE_LIST = "STATUS_RESULT_TABLE_LIST";
		public static final String RESULT_LIST = "RESULT_LIST";
		public static final String SETTING_VALUE = "SETTING_VALUE";
		public static final String DATA = "DATA";
		public static final String ERROR_CODE = "ERROR_CODE";
		public static final String TYPE = "TYPE";
		public static final String CATEGORY = "CATEGORY";
		public static final String STATUS_SUCCESS = "ads.compliance.status.low_no_risk";
		public static final String STATUS_FAILED = "ads.compliance.status.high_risk";
		public static final String STATUS_UNABLE_VERIFY = "ads.common.status.unable_to_verify";
	}

	/**
	 * Bucket names for result tallies; ALL stands beside the three outcome buckets.
	 */
	public static class ResultCountConstants
	{
		public static final String SUCCESS = "SUCCESS";
		public static final String FAILED = "FAILED";
		public static final String UNABLE_VERIFY = "UNABLE_VERIFY";
		public static final String ALL = "ALL";
	}

	/**
	 * Per-setting status words and dotted display keys. UNABLE_TO_VERIFY here differs from
	 * ResultStatusConstants.STATUS_UNABLE_VERIFY, so the two are not interchangeable.
	 */
	public static class ResultSettingConstants
	{
		public static final String STATUS = "STATUS";
		public static final String VALUE = "VALUE";

		public static final String SUCCESS = "ads.common.status.success";
		public static final String FAILURE = "ads.common.status.failure";
		public static final String UNABLE_TO_VERIFY = "ads.compliance.analyzer.status.unable_to_verify";
		public static final String INFO = "INFO";

		public static final String SETTINGS_ENABLED = "ads.statuscode.displaytext.settings.enabled";
		public static final String SETTINGS_DISABLED = "ads.statuscode.displaytext.settings.disabled";
		public static final String SETTINGS_INFO = "ads.statuscode.displaytext.settings.info";
	}

	public static class ComplianceAnalyzerModes
	{
		public static final String AUTOMATIC = "AUTOMATIC";
		public static final String REPORT = "REPORT";
		public static final String DOCUMENT = "DOCUMENT";
	}

	/**
	 * The API compares a schedule's SCHEDULE_STATUS against RUNNING to set IS_ANALYSIS_RUNNING;
	 * any other value counts as not running.
	 */
	public static class ScheduleStatus
	{
		public static final String RUNNING = "RUNNING";
		public static final String COMPLETED = "COMPLETED";
		public static final String STARTED = "STARTED";
	}

	/**
	 * Column names for rule result lists.
	 */
	public static class RuleResultListResponseType
	{
		public static final String OU_PATH_COLUMN = "OU_PATH";
		public static final String STATUS_COLUMN = "STATUS";
		public static final String USER_COLUMN = "USER";
		public static final String DOMAIN_COLUMN = "DOMAIN";
	}

	/**
	 * Literal directory names such as Domain Admins, Administrator and Guest, along with attribute
	 * and table key names.
	 */
	public static class RuleAnalyzerConstants
	{
		public static final String COMMON_NAME = "COMMON_NAME";
		public static final String DOMAIN_ADMINS = "Domain Admins";
		public static final String ADMIN_COUNT = "ADMIN_COUNT";
		public static final String TABLE = "TABLE";
		public static final String ADMINISTRATOR = "Administrator";
		public static final String GUEST = "Guest";
		public static final String ACCOUNT_STATUS = "ACCOUNT_STATUS";
	}

	/**
	 * The three constants carry ids 1, 3 and 7 paired with their display keys, and these ids are
	 * what getCode matches against.
	 */
	public enum ResponseStatusCode {

		SUCCESS(1, "ads.compliance.status.low_no_risk"),
		FAILED(3, "ads.compliance.status.high_risk"),
		UNABLE_TO_VERIFY(7, "ads.common.status.unable_to_verify");

		private final int status_id;
		private final String displayText;

		ResponseStatusCode(final int value, final String text) {
			this.status_id = value;
			displayText = text;
		}

		public String getDisplayText() {
			return displayText;
		}

		public int getStatus() {
			return status_id;
		}

		/**
		 * Scans values() in declaration order and returns the first constant whose id equals
		 * value. Any id that matches none falls back to UNABLE_TO_VERIFY: getCode(3) returns
		 * FAILED, while getCode(2) and getCode(0) both return UNABLE_TO_VERIFY.
		 */
		public static ResponseStatusCode getCode(final int value) {
			for (ResponseStatusCode responseStatusCode : ResponseStatusCode.values()) {
				if (responseStatusCode.status_id == value) {
					return responseStatusCode;
				}
			}
			return UNABLE_TO_VERIFY;
		}
	}
}
