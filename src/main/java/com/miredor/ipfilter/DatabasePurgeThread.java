/*
 * Deletes the ipfilter rows whose timestamp falls in a given day range from the local HSQLDB file
 * database, compacts the database, and reports the outcome. The GUI constructs it with a modal
 * wait dialog and starts it before showing that dialog; run hides the dialog, shows a success
 * message with the elapsed time or an error message, and then disposes it.
 */
package com.miredor.ipfilter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class DatabasePurgeThread extends Thread {
    
    // the waitDialog for output
    JDialog dialog;
    
    // the database under observation
    Connection connection = null;
    
    // array of dates for purge
    String[] dateRange;
    
    // database username
    String dbUser = "sa";
    
    // database password
    String dbPassword = "DB_PASSWORD";
    
    // resource bundle
    ResourceBundle messages;
    
    /**
     * Loads the message bundle and the HSQLDB JDBC driver class so DriverManager can find it in
     * run; a failed load is only printed to standard output.
     */
    public DatabasePurgeThread(JDialog waitDialog, String startDate, String endDate) {
        // load resource bundle
        this.messages = ResourceBundle.getBundle
        ("com.miredor.ipfilter.resource.languageBundle",
        Locale.getDefault());
        
        // store the waitDialog
        this.dialog = waitDialog;
        
        // store dates
        this.dateRange = new String[2];
        
        // load the database driver for later use
        try {
            Class.forName("org.hsqldb.jdbcDriver" );
        } catch(Exception e) {
            System.out.println("Failed to load HSQL driver!\n");
        }
        
        this.dateRange[0] = startDate;
        this.dateRange[1] = endDate;
    }
    
    public final void run() {
        PreparedStatement purge;
        Statement stmt;
        boolean purged = false;
        // The elapsed milliseconds are formatted as a Date in GMT so the time-of-day fields read
        // as a duration with no local offset: 83000 ms prints 00:01:23.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
        timeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        long startTime = System.currentTimeMillis();
        
        try {
            connection = DriverManager.getConnection("jdbc:hsqldb:file:db/firewall", dbUser, dbPassword);
        } catch(Exception e) {
            System.out.println("Failed to connect to database!\n");
        }
        
        // If the connection failed, connection is null. The exception is caught below, and an
        // error message is shown instead of the result.
        try {
            purge = connection.prepareStatement(
                    "delete from ipfilter where timestamp >= ? and timestamp <= ?");
            // The start day is widened to its first second and the end day to its last, so both
            // whole days are included; the bounds are passed as strings.
            purge.setString(1, this.dateRange[0] + " 00:00:00");
            purge.setString(2, this.dateRange[1] + " 23:59:59");
            purge.executeUpdate();
            purge.close();
            
            stmt = connection.createStatement();
            // HSQLDB statement that writes a checkpoint and compacts the database file after the
            // delete.
            stmt.executeUpdate("checkpoint defrag");
            stmt.close();
            // Set only when both the delete and the checkpoint finished without an exception.
            purged = true;
        } catch(Exception e) {
            System.out.println("Err purge database!");
        }
        
        try {
            connection.close();
        } catch(Exception e) {
            System.out.println("Failed to close database!\n");
        }
        
        long stopTime = System.currentTimeMillis();
        
        // Hiding the modal dialog lets the caller that was blocked in its setVisible(true)
        // continue.
        this.dialog.setVisible(false);
        
        if(purged) {
            JOptionPane.showMessageDialog(this.dialog,
                    messages.getString("UI065") +
                    " " +
                    timeFormatter.format(new Date(stopTime - startTime)),
                    messages.getString("UI066"),
                    JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this.dialog, messages.getString("UI092"),
                    messages.getString("UI066"), JOptionPane.ERROR_MESSAGE);
        }
        this.dialog.dispose();
    }
}
