/*
 * Static logging entry points by level, each taking an optional tag and, for trace and error, a
 * throwable. Every method body is empty, so calls here record nothing and return at once.
 */
package unnamed;

public class AppLog
{
	public static void trace(String message)
	{

	}

	public static void trace(String tag, String message)
	{

	}

	public static void trace(String tag, String message, Throwable throwable)
	{

	}

	public static void error(String message)
	{

	}

	public static void error(String tag, String message)
	{

	}

	public static void error(String tag, String message, Throwable throwable)
	{

	}

	public static void debug(String tag, String message)
	{

	}

	public static void info(String tag, String message)
	{

	}

	public static void verbose(String tag, String message)
	{

	}

	public static void warning(String tag, String message)
	{

	}
}
