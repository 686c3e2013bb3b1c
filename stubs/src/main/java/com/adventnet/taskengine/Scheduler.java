// Stand-in for the maker's job scheduler (not served): keeps the calendar schedules of the TaskSchedules table (daily,
// weekly or monthly at HOUR:MINUTE), computes their next time and runs their task (a Task class) then.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * start plans every row of the table. Each run reloads its row, creates the task through its
 * no-argument constructor, plans the next run before the task executes, and logs any failure. The
 * next time is HOUR:MINUTE in the current zone on the same day, the named weekday or the month
 * day. It moves one day, week or month ahead when it is not after now. An unknown type is treated
 * as daily, and a month day past the month's end falls on the last day. One future per schedule id
 * is kept, and planning again cancels the old future without interrupting it.
 */
public class Scheduler {
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final String TABLE = "TaskSchedules";
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final Map<Long, ScheduledFuture<?>> planned = new ConcurrentHashMap<>();

    /** Plans every schedule of the table. */
    public void start() throws DataAccessException {
        Iterator rows = Persistence.getInstance().get(TABLE, null).getRows(TABLE);
        while (rows.hasNext()) {
            plan((Row) rows.next());
        }
    }

    /** params: SCHEDULE_TYPE (daily, weekly, monthly), HOUR, MINUTE, DAY_OF_WEEK (1 Monday..7), DAY_OF_MONTH. */
    public void updateCalenderRepetitiveSchedule(Long scheduleId, JSONObject params) throws DataAccessException {
        DataObject dataObject = Persistence.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Row row = dataObject.getFirstRow(TABLE);
        if (row == null) {
            throw new DataAccessException("No schedule " + scheduleId);
        }
        String type = params.getString("SCHEDULE_TYPE").toLowerCase();
        if (!type.equals("daily") && !type.equals("weekly") && !type.equals("monthly")) {
            throw new IllegalArgumentException("Unknown schedule type " + type);
        }
        row.set("SCHEDULE_TYPE", type);
        row.set("HOUR", params.getLong("HOUR"));
        row.set("MINUTE", params.getLong("MINUTE"));
        row.set("DAY_OF_WEEK", params.optLong("DAY_OF_WEEK", 1));
        row.set("DAY_OF_MONTH", params.optLong("DAY_OF_MONTH", 1));
        // Planned first: a time out of range throws there, before anything is stored.
        plan(row);
        dataObject.updateRow(row);
        Persistence.getInstance().update(dataObject);
    }

    public long getNextScheduleTime(Long scheduleId) throws DataAccessException {
        Row row = Persistence.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow(TABLE);
        return nextTime(row, ZonedDateTime.now()).toInstant().toEpochMilli();
    }

    static ZonedDateTime nextTime(Row row, ZonedDateTime now) {
        ZonedDateTime time = now.withHour(((Number) row.get("HOUR")).intValue()).withMinute(((Number) row.get("MINUTE")).intValue()).withSecond(0).withNano(0);
        switch (String.valueOf(row.get("SCHEDULE_TYPE"))) {
            case "weekly":
                time = time.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(((Number) row.get("DAY_OF_WEEK")).intValue())));
                return time.isAfter(now) ? time : time.plusWeeks(1);
            case "monthly":
                int day = ((Number) row.get("DAY_OF_MONTH")).intValue();
                time = time.withDayOfMonth(Math.min(day, time.toLocalDate().lengthOfMonth()));
                if (time.isAfter(now)) {
                    return time;
                }
                ZonedDateTime next = time.plusMonths(1);
                return next.withDayOfMonth(Math.min(day, next.toLocalDate().lengthOfMonth()));
            default:
                return time.isAfter(now) ? time : time.plusDays(1);
        }
    }

    /** The next time is computed before the old plan is cancelled, so a time out of range keeps it. */
    private void plan(Row row) {
        Long scheduleId = (Long) row.get("SCHEDULE_ID");
        long delay = nextTime(row, ZonedDateTime.now()).toInstant().toEpochMilli() - System.currentTimeMillis();
        ScheduledFuture<?> previous = planned.remove(scheduleId);
        if (previous != null) {
            previous.cancel(false);
        }
        planned.put(scheduleId, executor.schedule(() -> run(scheduleId), Math.max(delay, 0), TimeUnit.MILLISECONDS));
    }

    private void run(Long scheduleId) {
        try {
            Row row = Persistence.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow(TABLE);
            Task task = (Task) Class.forName((String) row.get("TASK_CLASS")).getDeclaredConstructor().newInstance();
            plan(row);
            task.executeTask(scheduleId, row.get("TASK_PARAMS") == null ? new JSONObject() : new JSONObject((String) row.get("TASK_PARAMS")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule " + scheduleId + " failed", e);
        }
    }
}
