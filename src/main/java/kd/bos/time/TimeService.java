/*
 * Gives fixed Asia/Shanghai zones for user and system time and converts the current instant
 * between zones by shifting milliseconds. getCurrentUserTime and getCurrentSystemTime both pass
 * the JVM default zone and a fixed zone to convertTime. formatDate renders a Date with a pattern.
 * The remaining interface methods return null or zero.
 */
package kd.bos.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.service.ITimeService;
import kd.bos.service.InteTimeZone;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@ScriptDeprecated
@Deprecated
public class TimeService implements ITimeService{

	public long getSysTimeStamp() {
		return System.currentTimeMillis();
	}

	public InteTimeZone getUserTimeZone(Long userId) {
		return null;
	}

	static TimeZone userZone = TimeZone.getTimeZone("Asia/Shanghai");
	static TimeZone sysZone = TimeZone.getTimeZone("Asia/Shanghai");

	public TimeZone getUserTimeZone() {
		return userZone;
	}

	public InteTimeZone getSysTimeZone() {
		return null;
	}

	public TimeZone getSystemTimeZone() {
		return sysZone;
	}

	public InteTimeZone getOrgTimeZone(Long orgId) {
		return null;
	}

	@Override
	public Date now() {
		return null;
	}

	@Override
	public long getTimeStamp() {
		return 0;
	}

	public Date getCurrentUserTime() {
		return getTimeByTimeZone(userZone);
	}

	public Date getCurrentSystemTime() {
		return getTimeByTimeZone(sysZone);
	}

	public Date convertTime(Date time, TimeZone from, TimeZone to) {
		if (from.equals(to))
			return time;
		int offset = to.getOffset(time.getTime());
		// The shift is to's offset minus from's offset, each with DST as in effect at that instant.
		// With from at UTC and to at +8h, the time moves 8 hours later.
		return new Date(time.getTime() - from.getOffset(time.getTime()) + offset);
	}
	
	public String formatDate(Date date) {
		return formatDate(date, "yyyy-MM-dd HH:mm:ss");
	}
	
	String formatDate(Date date, String fmt) {
		// A new formatter is built on each call because SimpleDateFormat instances must not be
		// shared across threads.
		SimpleDateFormat dateFmt = new SimpleDateFormat(fmt);
		return dateFmt.format(date);
	}
	
	Date getTimeByTimeZone(TimeZone tz) {
		return convertTime(new Date(), TimeZone.getDefault(), tz);
	}

	@Override
	public Date today() {
		return null;
	}
}
