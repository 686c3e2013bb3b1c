/*
 * Keeps syslog forwarder settings in a JSON file under server.home/conf and holds one
 * LogForwardInterface instance per forwarder name. getInstance builds the singleton and runs init,
 * which reads the file and creates an instance for each config by loading its FORWARDER_CLASS
 * through WhitelistedReflectionHandler. setLogForwarderConfig, enableDisableProfiles and
 * removeSyslogConfig change logForwarderConfigMap and then write the whole map back to the file as
 * one JSON line. forwarderInitiator walks a copy of the instance map and looks up each forwarder's
 * config by name to decide whether to send.
 */
package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SyslogForwardFileConfigHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Volatile so that the double-checked read in getInstance sees a fully initialized handler.
     */
    private volatile static SyslogForwardFileConfigHandler instance = null;
    /**
     * Keyed by FORWARDER_NAME. A value is null when the forwarder's class could not be created.
     */
    HashMap<String, LogForwardInterface> logForwarderInstanceMap = new HashMap<>();
    /**
     * Maps each forwarder name to its config object, which holds FORWARDER_NAME, FORWARDER_CLASS,
     * IS_ENABLED, PARAMS and CONFIG_ID. This map is the exact content written to the file.
     */
    JSONObject logForwarderConfigMap = new JSONObject();
    /**
     * Static and set only by init. The other methods dereference it, so init must run first, which
     * getInstance makes sure of.
     */
    private static File syslogConfigFile;

    public static SyslogForwardFileConfigHandler getInstance() {
        if (instance == null) {
            synchronized (SyslogForwardFileConfigHandler.class) {
                if (instance == null) {
                    // publish only after initialization has completed
                    SyslogForwardFileConfigHandler handler = new SyslogForwardFileConfigHandler();
                    handler.init();
                    instance = handler;
                }
            }
        }
        return instance;
    }

    public synchronized void init() {
        // A null server.home property still builds a path, beginning with the text "null".
        syslogConfigFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "log-forwarding.json");
        try {
            loadSettingsFromFile();
            Iterator<String> it = logForwarderConfigMap.keys();
            while (it.hasNext()) {
                JSONObject config = logForwarderConfigMap.getJSONObject(it.next());
                // A config whose class cannot be loaded is still put in the map, with a null
                // instance, which forwarderInitiator passes over.
                logForwarderInstanceMap.put(config.getString("FORWARDER_NAME"), createLogForwardInstance(config));
            }
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "SyslogForwardFileConfigHandler.init - File not found", e);//NO I18N
        } catch (IOException e) {
            logger.log(Level.SEVERE, "SyslogForwardFileConfigHandler.init - IOException", e);//NO I18N
        }
    }

    /**
     * Returns null on any failure, including a missing FORWARDER_CLASS or a class that does not
     * implement LogForwardInterface (the cast throws). newInstance also needs an accessible
     * no-argument constructor.
     */
    private LogForwardInterface createLogForwardInstance(JSONObject config) {
        try {
            WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
            Class classobj = whitelistedReflectionHandler.forName(config.optString("FORWARDER_CLASS", null), "", "com.calvodex.ads.fw.logforward.LogForwardInterface");
            LogForwardInterface instance = (LogForwardInterface) classobj.newInstance();
            return instance;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SyslogForwardFileConfigHandler.createLogForwardInstance - Exception", e);//NO I18N
        }
        return null;
    }

    /**
     * Re-reads the file first, so edits on disk are not overwritten. For an existing forwarder,
     * data is merged into the stored config, and the new instance is built from the merged config.
     * A missing name for an update throws JSONException, which is not caught here.
     */
    public synchronized void setLogForwarderConfig(JSONObject data, boolean isNew) {
        try {
            if (!syslogConfigFile.exists()) {
                // A new empty file leaves the in-memory map as it is.
                syslogConfigFile.createNewFile();
            } else {
                this.loadSettingsFromFile();
            }
            String forwarderName = data.getString("FORWARDER_NAME");
            if (isNew) {
                // A new config replaces any existing config of the same name completely.
                logForwarderConfigMap.put(forwarderName, data);
            } else {
                JSONUtil.mergeJSON(data, logForwarderConfigMap.getJSONObject(forwarderName), false);
            }
            // The instance is always rebuilt from the stored config, replacing any previous
            // instance under this name.
            logForwarderInstanceMap.put(forwarderName, createLogForwardInstance(logForwarderConfigMap.getJSONObject(forwarderName)));
            this.writeToFile();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "SyslogForwardFileConfigHandler.setLogForwarderConfig - IO exception", e);//NO I18N
        }
    }

    /**
     * Reads only the first line of the file. An empty file or a line of exactly {} leaves the
     * in-memory map unchanged. Malformed JSON throws an unchecked JSONException out of this
     * method.
     */
    public void loadSettingsFromFile() throws IOException {
        if (syslogConfigFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(syslogConfigFile));
                String forwarderInstanceRow = br.readLine();
                if (forwarderInstanceRow != null && !forwarderInstanceRow.equals("{}")) {//NO I18N
                    logForwarderConfigMap = new JSONObject(forwarderInstanceRow);
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "SyslogForwardFileConfigHandler.loadSettingsFromFile - IO exception", e);//NO I18N
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, "SyslogForwardFileConfigHandler.loadSettingsFromFile - unable to close bufferedReader", e);//NO I18N
                }
            }
        }
    }

    /**
     * Sets IS_ENABLED to action for each listed name that exists and skips unknown names.
     * forwarderInitiator reads IS_ENABLED from the config map, so the change applies on the next
     * send without rebuilding instances.
     */
    public void enableDisableProfiles(String[] profilearray, boolean action) {
        try {
            this.loadSettingsFromFile();
            for (String prof : profilearray) {
                if (logForwarderConfigMap.has(prof)) {
                    logForwarderConfigMap.getJSONObject(prof).put("IS_ENABLED", action);//NO I18N
                }
            }
            this.writeToFile();
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "SyslogForwardFileConfigHandler.init - File not found", e);//NO I18N
        } catch (IOException e) {
            logger.log(Level.SEVERE, "SyslogForwardFileConfigHandler.init - IOException", e);//NO I18N
        }
    }

    /**
     * Sends only when the forwarder is enabled and its PARAMS.CATEGORIES flag for logCategory is
     * true. A forwarder without an instance or without PARAMS is passed over.
     */
    public void forwarderInitiator(SyslogForwardFileConfigHandler forwardHandler, String message, String logCategory) {
        // The parameter hides the field of the same name, so instances and configs both come from
        // forwardHandler and not from this object.
        HashMap<String, LogForwardInterface> logForwarderInstanceMap = forwardHandler.allLogForwarderInstance();
        for (Map.Entry<String, LogForwardInterface> logForwarderInstance : logForwarderInstanceMap.entrySet()) {
            String forwarderName = logForwarderInstance.getKey();
            JSONObject logForwarderConfig = forwardHandler.getLogForwarderConfig(forwarderName);
            if (logForwarderConfig != null && logForwarderInstance.getValue() != null && logForwarderConfig.optBoolean("IS_ENABLED")) {
                JSONObject logForwarderParams = logForwarderConfig.optJSONObject("PARAMS");
                JSONObject logCategories = logForwarderParams == null ? null : logForwarderParams.optJSONObject("CATEGORIES");
                JSONObject messageJson = new JSONObject().put("MESSAGE", message);
                // Example: with CATEGORIES {"LOGON":true}, category LOGON is sent, while LOGOFF
                // gives optBoolean false and is skipped.
                if (logCategories != null && logCategories.optBoolean(logCategory)) {
                    logForwarderInstance.getValue().sendMessage(messageJson, logForwarderConfig);
                }
            }
        }
    }

    /**
     * Removes only the first config whose CONFIG_ID matches. The file is rewritten even when
     * nothing matched.
     */
    public synchronized void removeSyslogConfig(Long id) throws IOException {
        Iterator<String> configs = logForwarderConfigMap.keys();
        while (configs.hasNext()) {
            String forwarder = configs.next();
            // A config without CONFIG_ID makes getLong throw JSONException, and a null id throws
            // NullPointerException.
            if (logForwarderConfigMap.getJSONObject(forwarder).getLong("CONFIG_ID") == id.longValue()) {
                logForwarderConfigMap.remove(forwarder);
                logForwarderInstanceMap.remove(forwarder);//to remove the forwarder instance that is saved.
                break;
            }
        }
        this.writeToFile();
    }

    /**
     * FileWriter truncates the file and writes the whole map on one line, which is the form
     * loadSettingsFromFile reads back. Write errors are logged, not thrown, so only createNewFile
     * can throw out of here.
     */
    public void writeToFile() throws IOException {
        BufferedWriter bw = null;
        if (!syslogConfigFile.exists()) {
            syslogConfigFile.createNewFile();
        }
        try {
            bw = new BufferedWriter(new FileWriter(syslogConfigFile));
            bw.write(logForwarderConfigMap.toString());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "SyslogForwardFileConfigHandler.writeToFile - IO exception", e);//NO I18N
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "SyslogForwardFileConfigHandler.writeToFile - unable to close writer", e);//NO I18N
            }
        }
    }

    public JSONObject getLogForwarderConfig(String name) {
        // Returns null when no config has this name.
        return logForwarderConfigMap.optJSONObject(name);
    }

    /** A copy, so a forwarder saved or removed meanwhile does not change what a caller iterates. */
    public synchronized HashMap<String, LogForwardInterface> allLogForwarderInstance() {
        return new HashMap<>(logForwarderInstanceMap);
    }
}
