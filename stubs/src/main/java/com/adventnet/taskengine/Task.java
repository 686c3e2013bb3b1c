// Stand-in for the maker's job scheduler (not served): the work a schedule runs.
package com.adventnet.taskengine;

import org.json.JSONObject;

public interface Task {
    void executeTask(Long scheduleId, JSONObject taskParams) throws Exception;
}
