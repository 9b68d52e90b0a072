package org.telvavan;

/**
 * Any constants related to logging that may need to be consistent across the mains will be defined here.
 *
 */
public class LoggingConstants {
	
	/**
	 * Changing any text here changes what every main logs for that event.
	 */
	public static final String STARTED = "Started...";
	public static final String WAITING = "Waiting...";
	public static final String SUCCESS = "Success";
	public static final String RETRYING = "Failed Attempt...Retrying";
	public static final String FAILURE = "Failure!!!";
	public static final String PAUSED = "Paused...";
	public static final String RESUMED = "Resumed by user...";
	public static final String STOPPED = "Stopped by user.";	
	public static final String EMPTY = "";

}
