// Stand-in for the GPO helper (a Windows child process that reads the audit settings of group policy objects from the
// domain controllers; not rebuilt): answers from standin-gpo-settings.json, by GPO GUID and setting type.
package standin;

import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceGPOAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInGPOAdapter implements ComplianceGPOAdapter {
    private final JSONObject settings;

    public StandInGPOAdapter() {
        try (InputStream in = StandInGPOAdapter.class.getClassLoader().getResourceAsStream("standin-gpo-settings.json")) {
            settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A GUID the file does not hold for the requested type answers ERROR_CODE "1". */
    @Override
    public JSONObject execute(JSONObject request) {
        JSONObject gpoInfo = request.getJSONObject("GPO_INFO");
        JSONArray connections = gpoInfo.getJSONObject("CONTEXT").getJSONArray("CONNECTION_INFO");
        JSONObject status = new JSONObject();
        for (int i = 0; i < connections.length(); i++) {
            String domainName = connections.getJSONObject(i).getString("DOMAIN_NAME");
            JSONObject requested = gpoInfo.getJSONObject("DATA").optJSONObject(domainName, new JSONObject());
            JSONObject domainStatus = new JSONObject();
            for (String guid : requested.keySet()) {
                String type = String.valueOf(requested.getJSONObject(guid).get("TYPE"));
                JSONArray data = settings.optJSONObject(guid, new JSONObject()).optJSONArray(type);
                domainStatus.put(guid, data == null ? new JSONObject().put("ERROR_CODE", "1")
                        : new JSONObject().put("ERROR_CODE", "0").put("DATA", data));
            }
            status.put(domainName, domainStatus);
        }
        return new JSONObject().put("STATUS", status);
    }
}
