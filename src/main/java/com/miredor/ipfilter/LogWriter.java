package com.miredor.ipfilter;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * LogWriter is a simple logging facilities. It attaches a timestamp to a log entry and
 * writes to a log file with the name specified when instantiating a LogWriter.
 */
public final class LogWriter
{
	
	/**
	 * Stays null when the file cannot be opened; every later log call then fails inside its own
	 * try and prints its error to standard output instead.
	 */
	FileOutputStream logStream;
	Calendar calendar;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public LogWriter(String fileName)
	{
		
		try
		{
			logStream = new FileOutputStream(fileName);
		}
		catch(Exception exception)
		{
			log("INTERNAL: Error creating log output stream!\n"+
				"JAVA: "+exception+"\n");
		}
		
	}
	
	//writes an entry to the log file
	public synchronized void log(String entry)
	{
		
		calendar = Calendar.getInstance();
		// Each entry becomes two lines: the formatted time, then the text. Synchronization also
		// serializes use of the shared SimpleDateFormat, which is not thread-safe.
		entry = dateFormat.format(calendar.getTime())+"\n"+entry+"\n";
		
		try
		{
			logStream.write(entry.getBytes());
		}
		catch(Exception exception)
		{
			System.out.println("INTERNAL: Error writing log file!\n"+
					   "JAVA: "+exception+"\n");
		}
		
	}
	
}
