package apps.utils;

import java.util.Calendar;

/**
 * 类名称: TimesrUtils 类描述: 时间换算。getUnixDate/getUnixHours 按 UTC 计算，
 * 调用方自行加 8 小时偏移
 */
public class TimesrUtils {

	/** c 所在日 0 点（c 的时区）的秒数；不修改 c */
	public static int getTimesMorning(Calendar c) {
		Calendar m = (Calendar) c.clone();
		m.set(Calendar.HOUR_OF_DAY, 0);
		m.set(Calendar.MINUTE, 0);
		m.set(Calendar.SECOND, 0);
		m.set(Calendar.MILLISECOND, 0);
		return (int) (m.getTimeInMillis() / 1000L);
	}

	/** 秒数所在的 UTC 日序号（1970-01-01 为 0） */
	public static long getUnixDate(long epochSeconds) {
		long d = epochSeconds / 86400L;
		return (epochSeconds % 86400L < 0) ? d - 1 : d;
	}

	/** 秒数在 UTC 日内的小时 0-23 */
	public static int getUnixHours(long epochSeconds) {
		long r = epochSeconds % 86400L;
		return (int) ((r < 0 ? r + 86400L : r) / 3600L);
	}
}
