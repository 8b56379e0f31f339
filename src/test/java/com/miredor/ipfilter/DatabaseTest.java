/*
 * Drives log import and purge through the main window's buttons against the file database,
 * answering each modal dialog from a helper thread. Each test starts with an emptied ipfilter
 * table and a GUI built under a static mock that skips only the certificate check. The import
 * tests pick a log in the file chooser and read the closing message box. They then compare the
 * live table with the rows persisted in db/firewall.script. The purge test imports rows around
 * midnight at both ends of a range, then picks that range in the date dialog.
 */
package com.miredor.ipfilter;

import static com.miredor.ipfilter.TestSupport.BUNDLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import com.toedter.calendar.JDateChooser;

/** Import (issue 4, job 1; issue 8) and purge (issue 4, job 2) through the main window's buttons. */
class DatabaseTest {

    /**
     * The mock is open from setup to teardown, so the GUI is built while it is active; closing it
     * in teardown restores the real LicenseChecker.
     */
    MockedStatic<LicenseChecker> licence;
    GUI gui;

    @BeforeEach
    void start() throws Exception {
        TestSupport.prepare();
        TestSupport.clearTable();
        licence = TestSupport.licensed();
        gui = new GUI();
    }

    @AfterEach
    void stop() {
        gui.frame.dispose();
        licence.close();
    }

    /** Presses Import, picks the file in the chooser and returns the message shown at the end. */
    String importThroughGui(File log) throws Exception {
        // Both answers are armed before the press, because the press may not return while the
        // chooser or the message box is still open.
        Future<String> chooser = TestSupport.answer(JFileChooser.class, dialog -> {
            JFileChooser fileChooser = TestSupport.find(dialog, JFileChooser.class);
            fileChooser.setSelectedFile(log.getAbsoluteFile());
            fileChooser.approveSelection();
            return "";
        });
        Future<String> message = TestSupport.closeMessage();
        gui.actionPerformed(new ActionEvent(this, 0, "Import"));
        // Waiting on the chooser first reports a missing chooser as its own failure, not as a
        // missing message.
        chooser.get(1, TimeUnit.MINUTES);
        return message.get(1, TimeUnit.MINUTES);
    }

    /** Counts the rows written into the database files, which a program started later reads. */
    static long scriptRows() throws Exception {
        // The script file shows what was persisted to disk, not only what the live connection
        // sees.
        return Files.readAllLines(Paths.get("db/firewall.script")).stream()
                .filter(line -> line.startsWith("INSERT INTO IPFILTER")).count();
    }

    @Test
    void importStoresBlockedEventsAndClosedSessions() throws Exception {
        File log = TestSupport.log("import.log",
                "05/03/2024 09:00:00.123456 xl0 @0:2 b 203.0.113.7,4444 -> 192.168.1.10,23 PR tcp len 20 40 -S IN",
                "05/03/2024 09:30:00.000000 xl0 @0:3 b 203.0.113.9 -> 172.16.5.20 PR icmp len 20 84 icmp echo/0 IN",
                "05/03/2024 10:00:00.000000 STATE:NEW 192.168.1.10,1025 -> 8.8.8.8,80 PR tcp",
                "05/03/2024 10:00:10.000000 STATE:NEW 192.168.1.11,1027 -> 203.0.113.7,53 PR udp",
                "05/03/2024 10:00:20.000000 STATE:NEW 192.168.1.12,1028 -> 8.8.8.8,443 PR tcp",
                "05/03/2024 10:02:30.000000 STATE:CLOSE 192.168.1.10,1025 -> 8.8.8.8,80 Pkts 10 PR tcp rule 7",
                "05/03/2024 10:05:10.000000 STATE:EXPIRE 192.168.1.11,1027 -> 203.0.113.7,53 Pkts 2 PR udp rule 9",
                "05/03/2024 10:06:00.000000 STATE:CLOSE 10.0.0.1,1 -> 10.0.0.2,2 Pkts 3 PR tcp rule 4",
                "05/03/2024 11:00:00.000000 xl0 @0:2 b 198.51.100.3,5353 -> 172.16.5.20,53 PR udp len 20 40 IN");

        String message = importThroughGui(log);

        // The message title is UI070 and its text is UI069 followed by an hh:mm:ss time.
        assertTrue(message.matches(BUNDLE.getString("UI070") + "\\|" + BUNDLE.getString("UI069") + " \\d\\d:\\d\\d:\\d\\d"), message);
        int internal10 = CidrBlock.parseAddress("192.168.1.10");
        // A session's transfer is its duration in seconds: 10:00:00 to 10:02:30 gives 150. Blocked
        // rows carry transfer and rule 0, and ICMP has no ports, so both ports are 0. Protocols
        // are stored as IP numbers (tcp 6, udp 17, icmp 1), and the microseconds are dropped from
        // the timestamp.
        assertEquals(List.of(
                List.of("0", "2024-03-05 09:00:00.000000000", "0", "" + CidrBlock.parseAddress("203.0.113.7"), "4444", "" + internal10, "23", "6", "0"),
                List.of("0", "2024-03-05 09:30:00.000000000", "0", "" + CidrBlock.parseAddress("203.0.113.9"), "0", "" + CidrBlock.parseAddress("172.16.5.20"), "0", "1", "0"),
                List.of("1", "2024-03-05 10:00:00.000000000", "150", "" + internal10, "1025", "" + CidrBlock.parseAddress("8.8.8.8"), "80", "6", "7"),
                List.of("1", "2024-03-05 10:00:10.000000000", "300", "" + CidrBlock.parseAddress("192.168.1.11"), "1027", "" + CidrBlock.parseAddress("203.0.113.7"), "53", "17", "9"),
                List.of("0", "2024-03-05 11:00:00.000000000", "0", "" + CidrBlock.parseAddress("198.51.100.3"), "5353", "" + CidrBlock.parseAddress("172.16.5.20"), "53", "17", "0")),
                TestSupport.rows("select type, timestamp, transfer, s_ip, s_port, t_ip, t_port, protocol, rule from ipfilter order by id"));
        // All five rows reached the script file, so the next start of the program sees them.
        assertEquals(5, scriptRows());
    }

    @Test
    void unreadableLineEndsTheImportAndKeepsEarlierRows() throws Exception {
        File log = TestSupport.log("broken.log",
                "05/03/2024 09:00:00.000000 xl0 @0:2 b 203.0.113.7,4444 -> 192.168.1.10,23 PR tcp len 20 40 -S IN",
                "truncated line",
                "05/03/2024 09:00:01.000000 xl0 @0:2 b 203.0.113.7,4445 -> 192.168.1.10,23 PR tcp len 20 40 -S IN");
        // The parse error goes to standard output, so it is captured here and restored in finally
        // even if the import throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String message;
        try {
            message = importThroughGui(log);
        } finally {
            System.setOut(out);
        }

        // A failed import ends with text UI091 and no time.
        assertEquals(BUNDLE.getString("UI070") + "|" + BUNDLE.getString("UI091"), message);

        // Only the line before the bad one is stored; the valid third line is never read.
        assertEquals(List.of(List.of("4444")), TestSupport.rows("select s_port from ipfilter"));
        assertEquals(1, scriptRows());
        assertTrue(printed.toString().contains("Error while processing log entry!\ntruncated line"), printed.toString());
    }

    @Test
    void deleteRemovesTheRangeAndCompactsTheDatabase() throws Exception {
        // The rows lie one or two seconds on either side of midnight at the start and end of 5 to
        // 6 March.
        importThroughGui(TestSupport.log("purge.log",
                "04/03/2024 23:59:58.000000 xl0 @0:2 b 203.0.113.7,1 -> 192.168.1.10,23 PR tcp len 20 40 IN",
                "05/03/2024 00:00:01.000000 xl0 @0:2 b 203.0.113.7,2 -> 192.168.1.10,23 PR tcp len 20 40 IN",
                "06/03/2024 23:59:58.000000 xl0 @0:2 b 203.0.113.7,3 -> 192.168.1.10,23 PR tcp len 20 40 IN",
                "07/03/2024 00:00:01.000000 xl0 @0:2 b 203.0.113.7,4 -> 192.168.1.10,23 PR tcp len 20 40 IN"));
        Future<String> dates = TestSupport.answer(JDateChooser.class, dialog -> {
            List<JDateChooser> choosers = TestSupport.findAll(dialog, JDateChooser.class);
            // The first chooser holds the start date and the second the end date; UI075 submits.
            choosers.get(0).setDate(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime());
            choosers.get(1).setDate(new GregorianCalendar(2024, Calendar.MARCH, 6).getTime());
            TestSupport.button(dialog, BUNDLE.getString("UI075")).doClick();
            return "";
        });
        Future<String> message = TestSupport.closeMessage();

        gui.actionPerformed(new ActionEvent(this, 0, "Delete"));

        dates.get(1, TimeUnit.MINUTES);
        assertTrue(message.get(1, TimeUnit.MINUTES).matches(
                BUNDLE.getString("UI066") + "\\|" + BUNDLE.getString("UI065") + " \\d\\d:\\d\\d:\\d\\d"));
        // Ports 2 and 3 are gone, so the range runs from midnight of the start day through the
        // whole end day, and the rows just outside it stay.
        assertEquals(List.of(List.of("1"), List.of("4")), TestSupport.rows("select s_port from ipfilter order by id"));
        // CHECKPOINT DEFRAG writes the remaining rows into the script file
        assertEquals(2, scriptRows());
    }
}
