/*
 * Records an uncaught exception's stack trace to a crash dump file and to the log, then passes the
 * exception on to the handler given at construction. The dump holds, in order, the app version
 * prefixed by "ver", the device model, a time stamp line and the full trace.
 */
package com.velrodex.sms;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

public class CrashReportHandler implements
Thread.UncaughtExceptionHandler {
	
	/**
	 * Invoked unconditionally at the end of uncaughtException, so the constructor must receive a
	 * non-null handler.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	private static final String TAG = "";
	public CrashReportHandler(Thread.UncaughtExceptionHandler defaultHandler
			) {
		super();
		this.defaultHandler = defaultHandler;
		
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(stackTrace));

		// Any failure while writing the dump is printed and swallowed, so the log entry and the
		// delegation below still happen.
		try {

			String dumpFile = AppHelper.getCrashDumpPath();
			
			
			if (AppHelper.ensureParentDir(dumpFile)) {
				BufferedWriter writer = new BufferedWriter(new FileWriter(
						dumpFile));
				writer.write("ver" + AppHelper.getVersionName());
				writer.write(System.getProperty("line.separator"));
				writer.write(AppHelper.getDeviceModel());
				writer.write(System.getProperty("line.separator"));
				writer.write(buildDumpFileName());
				writer.write(System.getProperty("line.separator"));
				writer.write(stackTrace.toString());
				writer.flush();
				writer.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger2.logMessage(TAG, stackTrace.toString());
		defaultHandler.uncaughtException(thread, ex);
	}
	
	/**
	 * Joins the current date in the default locale's format with the raw epoch milliseconds,
	 * separated by an underscore; the result is written as the third dump line.
	 */
	private String buildDumpFileName(){
		Calendar calendar=Calendar.getInstance();
		Date date=new Date(System.currentTimeMillis());
		return String.format("%s_%s",date.toLocaleString(),String.valueOf(System.currentTimeMillis()));
	}
}
