package com.miredor.ipfilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * LogImporter is the thread that imports an ipfilter log bringing it to the
 * relational database. It is part of the license specified functionality.
 *
 */
public final class LogImporter extends Thread
{
	
	JDialog dialog;
	File logFile;
	ResourceBundle bundle;
	
	//class constructor stores the log file and dialog we will use
	public LogImporter(JDialog dialog, File logFile)
	{
		
		// The license check runs before anything else; a failure ends the process.
		LicenseChecker.verifyCertificates();
		
		//gets the language bundle according to the user's platform
		bundle = ResourceBundle.getBundle("com.miredor.ipfilter.resource.languageBundle",
                                          Locale.getDefault());
		
		//stores references to the log file we will import and the dialog we will close
		this.dialog = dialog;
		this.logFile = logFile;
		
	}
	
	public final void run()
	{
		
		//the time zone for the format used to display time of execution                                 
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		// GMT lets the elapsed milliseconds, formatted as a time of day, read as a plain duration
		// with no local offset. For example, 75000 ms shows as 00:01:15. Spans of 24 hours or more
		// wrap around.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		//stores time of start
		long start = System.currentTimeMillis();
		boolean complete = importLog(logFile);
		
		//stores time of end
		long stop = System.currentTimeMillis();
		
		dialog.setVisible(false);
		
		//displays a message box to inform the user of time of execution, or that the import failed
		if(complete)
		{
			JOptionPane.showMessageDialog(dialog, bundle.getString("UI069")+" "+
					      formatter.format(new Date(stop - start)),
					      bundle.getString("UI070"), JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			JOptionPane.showMessageDialog(dialog, bundle.getString("UI091"),
					      bundle.getString("UI070"), JOptionPane.ERROR_MESSAGE);
		}
		
		dialog.dispose();
		
	}
	
	//imports a supplied log file to the database, returns false when the import stopped on an error
	private static boolean importLog(File logFile)
	{
		
		boolean complete = false;
		
		//stores the line we are analyzing
		String inputLine = null;
		
		//input stream of the log file we are importing
		BufferedReader logStream = null;
		
		//stores SQL parameters
		int sourceIp = 0;
		int sourcePort = 0;
		int targetIp = 0;
		int targetPort = 0;
		
		//stores open session information
		Hashtable openSessions = new Hashtable();
		// Maps the protocol name in the log to the protocol number stored in the table. Any other
		// name yields null, which is written into the SQL as null.
		Hashtable protocol = new Hashtable();
		
		protocol.put("icmp", new Integer(1));
		protocol.put("tcp", new Integer(6));
		protocol.put("udp", new Integer(17));

		//connection to the database
		String user = "sa";
		String password = "DB_PASSWORD";
		Connection dbConnection = null;
		
		try
		{
			Class.forName("org.hsqldb.jdbcDriver");
		}
		catch(Exception exception)
		{
			
			System.out.println("INTERNAL: Error while loading HSQL driver!\n"+
					   "JAVA: "+exception+"\n");
			
		}
		
		try
		{
			dbConnection = DriverManager.getConnection("jdbc:hsqldb:file:db/firewall",
							    user, 
							    password);
		}
		catch(Exception exception)
		{
			
			System.out.println("INTERNAL: Error while connecting to database!\n"+
					   "JAVA: "+exception+"\n");
			
		}
		
		//opens the input stream for reading
		try
		{
			logStream = new BufferedReader(new FileReader(logFile));
		}
		catch(Exception exception)
		{
			System.out.println("INTERNAL: Error while opening ipfilter log file!\n"+
					   "JAVA: "+exception+"\n");
		}
		
		//two SQL timestamps formats: one for the log file and one for the database
		SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat logFileFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		// If the connection or the log file could not be opened, the null reference fails here.
		// The catch below reports it, nothing is imported and false is returned.
		try
		{
			
			//creates the necessary JDBC objects
			Statement statement = dbConnection.createStatement();
			
			// Any exception on a line, including one with too few fields, ends the whole import at
			// that line. Rows inserted before it remain.
			while((inputLine = logStream.readLine()) != null)
			{
				
				//splits the ipfilter log entry into the various components
				String[] logEntry = inputLine.split("\\s", 9);
				
				//checks if the event was a deny notification
				if(logEntry[4].equals("b"))
				{
					
					//parses the timestamp
					String timestamp = logEntry[0]+" "+logEntry[1].substring(0, 8);
					// Field 0 is the date and field 1 the time. Only its first 8 characters
					// (HH:mm:ss) are kept, so anything after them is dropped.
					Date logFileParsedDate = logFileFormat.parse(timestamp);
					
					//splits the source and destination to separate IP from port
					String[] source = logEntry[5].split(",");
					// Fields 5 and 7 hold either ip or ip,port.
					String[] destination = logEntry[7].split(",");
					
					// Only one or two parts are handled. With any other count, the four values
					// kept from the previous matched line are inserted.
					switch(source.length)
					{
					
						case 1:
							
							sourceIp = CidrBlock.parseAddress(source[0]);
							sourcePort = 0;
							
							targetIp = CidrBlock.parseAddress(destination[0]);
							targetPort = 0;
							
							break;
							
						case 2:
							
							sourceIp = CidrBlock.parseAddress(source[0]);
							sourcePort = Integer.parseInt(source[1]);
							
							targetIp = CidrBlock.parseAddress(destination[0]);
							targetPort = Integer.parseInt(destination[1]);
							
							break;
							
					}
					
					// The split with limit 9 leaves the rest of the line in field 8. Its second
					// word is the protocol name.
					String[] transportProtocol = logEntry[8].split("\\s", 3);
					
					// Deny row: type 0, zero duration and rule 0, with NULL in the first column.
					statement.executeUpdate("insert into ipfilter values (NULL,0,'"+
										    databaseFormat.format(logFileParsedDate)+"',"+
										    0+","+
										    sourceIp+","+ 
										    sourcePort+","+ 
										    targetIp+","+ 
										    targetPort+","+ 
										    protocol.get(transportProtocol[1])+","+ 
										    0+")"); 
				}
				
				// Sessions are keyed by fields 3 and 5 joined with a hyphen. A second NEW for the
				// same key replaces the stored open time.
				if(logEntry[2].equals("STATE:NEW"))
				{
						
					openSessions.put(logEntry[3]+"-"+logEntry[5],
							 		 databaseFormat.format(logFileFormat.parse(logEntry[0]+" "+logEntry[1].substring(0, 8))));					
				}
				
				//checks if this session is tracked and if it is, stores its pass event information
				if(logEntry[2].equals("STATE:EXPIRE")|logEntry[2].equals("STATE:CLOSE"))
				{
						
					//builds the session key from source and destination
					String key = logEntry[3]+"-"+logEntry[5];
					
					// Only sessions opened earlier in this same file are recorded. A close with no
					// NEW is dropped, and sessions still open at end of file are never written.
					if(openSessions.containsKey(key))
					{
							
						//splits the trailing fields into separate strings
						String[] rule = logEntry[8].split("\\s");
						
						//parses the rule number
						int ruleNumber = Integer.parseInt(rule[3]);
						
						//splits the source and destination to separate IP from port
						String[] source = logEntry[3].split(",");
						String[] destination = logEntry[5].split(",");
						
						switch(source.length)
						{
						
							case 1:
								
								sourceIp = CidrBlock.parseAddress(source[0]);
								sourcePort = 0;
								
								targetIp = CidrBlock.parseAddress(destination[0]);
								targetPort = 0;
								
								break;
								
							case 2:
								
								sourceIp = CidrBlock.parseAddress(source[0]);
								sourcePort = Integer.parseInt(source[1]);
								
								targetIp = CidrBlock.parseAddress(destination[0]);
								targetPort = Integer.parseInt(destination[1]);
								
								break;
								
						}
						
						
						String[] transportProtocol = logEntry[8].split("\\s", 3);
						
						//parses timestamps to dates
						Date openTimestamp = databaseFormat.parse((String)openSessions.get(key));
						// The open time was stored in database format and the close time is read
						// in log format. Both become Dates, so their difference is in
						// milliseconds. For example, open 10:00:05 and close 10:02:35 give 150
						// seconds.
						Date closeTimestamp = logFileFormat.parse(logEntry[0]+" "+logEntry[1].substring(0, 8));
							
						//calculates the difference between the 2 events in seconds
						long timespan = (closeTimestamp.getTime() - openTimestamp.getTime())/1000;
							
						// Pass row: type 1, the open time, the duration in seconds, and the rule
						// number taken from word 4 of field 8.
						statement.executeUpdate("insert into ipfilter values (NULL,1,'"+ 
											    databaseFormat.format(openTimestamp)+"',"+ 
											    timespan+","+
											    sourceIp+","+ 
											    sourcePort+","+ 
											    targetIp+","+ 
											    targetPort+","+ 
											    protocol.get(transportProtocol[1])+","+ 
											    ruleNumber+")");
						
						//removes finished session from the temporary HashTable
						openSessions.remove(key);
						
					}
					
				}
				
			}
			
			statement.close();
			complete = true;
			
		}
		catch(Exception exception)
		{
			
			System.out.println("INTERNAL: Error while processing log entry!\n"+
					   inputLine+"\n"+
					   "JAVA: "+exception+"\n");
			
		}
		
		//writes the imported rows into the database files, as the purge does, and closes the connection
		try
		{
			dbConnection.createStatement().executeUpdate("checkpoint");
			dbConnection.close();
		}
		catch(Exception exception)
		{
			System.out.println("INTERNAL: Error while writing to database!\n"+
					   "JAVA: "+exception+"\n");
		}
		
		try
		{
			logStream.close();
		}
		catch(Exception exception)
		{
			System.out.println("INTERNAL: Error while closing ipfilter log file!\n"+
							   "JAVA: "+exception+"\n");
		}
		
		return complete;
		
	}
	
}
