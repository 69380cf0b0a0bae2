package cn.selnorex.pedometer.service;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sleep analysis in milliseconds. Records are cut into sessions (16 start, 17/18 end); inside a
 * session each run of one type becomes a piece from its first record to the next record of
 * another type, filed under the key of its type. KEY_DATETIME holds one piece per session.
 */
public class DataService {

    public static final String KEY_DATETIME = "datetime";
    public static final String KEY_DEEP = "deep";
    public static final String KEY_LIGHT = "light";
    public static final String KEY_AWAKE = "awake";
    public static final String KEY_ENTER = "enter";

    /**
     * All sessions merged into one map; records before a start marker open a session, and one
     * still open at the end closes at the last record. null when nothing was found.
     */
    public static Map<String, List<SleepTime>> getOneDaySleepTimeList2(List<SleepData> list) {
        List<HashMap<String, List<SleepTime>>> sessions = getSessions(list, true);
        if (sessions.isEmpty()) {
            return null;
        }
        HashMap<String, List<SleepTime>> map = new HashMap<>();
        for (HashMap<String, List<SleepTime>> session : sessions) {
            for (Map.Entry<String, List<SleepTime>> e : session.entrySet()) {
                if (!map.containsKey(e.getKey())) {
                    map.put(e.getKey(), new ArrayList<SleepTime>());
                }
                map.get(e.getKey()).addAll(e.getValue());
            }
        }
        return map;
    }

    public static Map<String, List<SleepTime>> getOneDaySleepTimeListlocal(List<SleepData> list) {
        return getOneDaySleepTimeList2(list);
    }

    /**
     * One map per complete session (start and end marker).
     */
    public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate(List<SleepData> list) {
        return getSessions(list, false);
    }

    public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate2(List<SleepData> list) {
        return getSessions(list, false);
    }

    private static List<HashMap<String, List<SleepTime>>> getSessions(List<SleepData> list, boolean tolerant) {
        List<HashMap<String, List<SleepTime>>> sessions = new ArrayList<>();
        if (list == null) {
            return sessions;
        }
        List<SleepData> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<SleepData>() {
            @Override
            public int compare(SleepData a, SleepData b) {
                return Long.compare(a.sleep_time_stamp, b.sleep_time_stamp);
            }
        });
        HashMap<String, List<SleepTime>> session = null;
        SleepData first = null;
        SleepData run = null;
        for (SleepData d : sorted) {
            boolean end = d.sleep_type == 17 || d.sleep_type == 18;
            if (d.sleep_type == 16 || (session == null && tolerant && !end)) {
                session = new HashMap<>();
                first = d;
                run = d;
            } else if (session != null && end) {
                closeSession(sessions, session, first, run, d.sleep_time_stamp);
                session = null;
            } else if (session != null && run.sleep_type != d.sleep_type) {
                addPiece(session, run, d.sleep_time_stamp);
                run = d;
            }
        }
        if (session != null && tolerant) {
            closeSession(sessions, session, first, run, sorted.get(sorted.size() - 1).sleep_time_stamp);
        }
        return sessions;
    }

    private static void closeSession(List<HashMap<String, List<SleepTime>>> sessions, HashMap<String, List<SleepTime>> session,
                                     SleepData first, SleepData run, long end) {
        addPiece(session, run, end);
        List<SleepTime> span = new ArrayList<>();
        span.add(new SleepTime(first.sleep_time_stamp, end, 16));
        session.put(KEY_DATETIME, span);
        sessions.add(session);
    }

    private static void addPiece(HashMap<String, List<SleepTime>> session, SleepData run, long end) {
        String key = run.sleep_type == 0 ? KEY_DEEP : run.sleep_type == 1 ? KEY_LIGHT
                : run.sleep_type == 2 ? KEY_AWAKE : run.sleep_type == 3 ? KEY_ENTER : null;
        if (key == null || end <= run.sleep_time_stamp) {
            return;
        }
        if (!session.containsKey(key)) {
            session.put(key, new ArrayList<SleepTime>());
        }
        session.get(key).add(new SleepTime(run.sleep_time_stamp, end, run.sleep_type));
    }

    private static long total(Map<String, List<SleepTime>> m, String key) {
        long sum = 0;
        if (m != null && m.get(key) != null) {
            for (SleepTime t : m.get(key)) {
                sum += t.endTime - t.startTime;
            }
        }
        return sum;
    }

    public static long totalLightSleep(Map<String, List<SleepTime>> m) {
        return total(m, KEY_LIGHT);
    }

    public static long totalDeepSleep(Map<String, List<SleepTime>> m) {
        return total(m, KEY_DEEP);
    }

    public static long totalAwakeTime(Map<String, List<SleepTime>> m) {
        return total(m, KEY_AWAKE);
    }

    /**
     * Time taken to fall asleep (runs of type 3).
     */
    public static long totalSleepTime(Map<String, List<SleepTime>> m) {
        return total(m, KEY_ENTER);
    }

    /**
     * The part of the sessions that is neither light, deep nor awake.
     */
    public static long EnterSleepTime(Map<String, List<SleepTime>> m) {
        return Math.max(0, total(m, KEY_DATETIME) - totalLightSleep(m) - totalDeepSleep(m) - totalAwakeTime(m));
    }

    /**
     * Number of awake runs.
     */
    public static int awakeTimes(Map<String, List<SleepTime>> m) {
        return m == null || m.get(KEY_AWAKE) == null ? 0 : m.get(KEY_AWAKE).size();
    }

    /**
     * Awake runs, without those that last until the end of their session.
     */
    public static int awakeTimes2(Map<String, List<SleepTime>> m) {
        int count = awakeTimes(m);
        if (count > 0 && m.get(KEY_DATETIME) != null) {
            for (SleepTime t : m.get(KEY_AWAKE)) {
                for (SleepTime s : m.get(KEY_DATETIME)) {
                    if (t.endTime == s.endTime) {
                        count--;
                        break;
                    }
                }
            }
        }
        return count;
    }
}
