/*
 * Shared durations in milliseconds, each converted through TimeUnit: thirtySeconds is 30,000 and
 * thirtyMinutes is 1,800,000. LocationTracker uses thirtySeconds as its reconnect delay and
 * thirtyMinutes as its fallback polling interval.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public class TimeIntervals
{
	public static final long fifteenSeconds = TimeUnit.SECONDS.toMillis(15);
	public static final long thirtySeconds = TimeUnit.SECONDS.toMillis(30);
	public static final long fortyFiveSeconds = TimeUnit.SECONDS.toMillis(45);

	public static final long oneMinute = TimeUnit.MINUTES.toMillis(1);         // minutes
	public static final long threeMinutes = TimeUnit.MINUTES.toMillis(3);	 // minutes
	public static final long fiveMinutes = TimeUnit.MINUTES.toMillis(5); // minutes
	public static final long tenMinutes = TimeUnit.MINUTES.toMillis(10); // minutes
	public static final long fifteenMinutes = TimeUnit.MINUTES.toMillis(15); // minutes
	public static final long thirtyMinutes = TimeUnit.MINUTES.toMillis(30); // minutes
	/**
	 * Built from 60 minutes, giving 3,600,000 ms.
	 */
	public static final long oneHour = TimeUnit.MINUTES.toMillis(60); // hour

	// default interval
	public static final long defaultInterval = fiveMinutes; // milliseconds
}
