package au.com.welvetia.smartclaim.util;

/**
 * Static logging entry points; all calls are no-ops.
 */
public final class L {

	public static final String LOGTAG = "HIF";

	private L() {}

	/**
	 * Callers still evaluate their arguments even though nothing is logged.
	 */
	public static void df(final String format, final Object ...args) {}

	public static void d(final Object... objects) {}

	public static void printStackTrace() {}

}
