/*
 * Imports one log once and runs the report job once, and every test then reads the panels, tables
 * and chart labels that job left in the GUI's shared settings table. Setup calls LogImporter and
 * ReportThread directly through run(), so both finish before any test starts; helper threads
 * answer their closing messages. Tests find a report's panel by translated title and read its
 * JTable model as strings, and they count charts as labels carrying an icon. The later tests use
 * the same panels to drive the zoom button, PDF export and ComponentPrinter.
 */
package com.miredor.ipfilter;

import static com.miredor.ipfilter.TestSupport.BUNDLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import com.lowagie.text.pdf.PdfReader;

/**
 * Issue 5: the eleven reports, the workstation drill-down, PDF export and printing, on rows
 * imported from one log. Internal network 192.168.1.0/24, DMZ 172.16.5.0/24, top 2. The import
 * stores each session's duration in seconds as its transfer.
 */
class ReportTest {

    /**
     * These fields are static because the import and the report run happen once in BeforeAll and
     * are shared by all tests.
     */
    static MockedStatic<LicenseChecker> licence;
    static GUI gui;
    static String finished;

    @BeforeAll
    static void report() throws Exception {
        TestSupport.prepare();
        TestSupport.clearTable();
        licence = TestSupport.licensed();
        // Session durations are multiples of 1024 seconds, and the reports show transfer divided
        // by 1024: for example, 10:00:05 to 10:51:17 is 3072 seconds and counts as 3. The last
        // session falls on 6 March, outside the reported day.
        File log = TestSupport.log("report.log",
                "05/03/2024 09:00:00.000000 xl0 @0:2 b 203.0.113.7,4444 -> 192.168.1.10,23 PR tcp len 20 40 -S IN",
                "05/03/2024 09:00:01.000000 xl0 @0:2 b 203.0.113.7,4445 -> 192.168.1.10,23 PR tcp len 20 40 -S IN",
                "05/03/2024 09:30:00.000000 xl0 @0:3 b 203.0.113.9 -> 172.16.5.20 PR icmp len 20 84 icmp echo/0 IN",
                "05/03/2024 09:45:00.000000 xl0 @0:2 b 198.51.100.3,5353 -> 172.16.5.20,53 PR udp len 20 40 IN",
                "05/03/2024 10:00:05.000000 STATE:NEW 192.168.1.10,1025 -> 8.8.8.8,80 PR tcp",
                "05/03/2024 10:00:05.000000 STATE:NEW 192.168.1.10,1026 -> 8.8.8.8,443 PR tcp",
                "05/03/2024 10:34:13.000000 STATE:CLOSE 192.168.1.10,1026 -> 8.8.8.8,443 Pkts 9 PR tcp rule 1",
                "05/03/2024 10:51:17.000000 STATE:CLOSE 192.168.1.10,1025 -> 8.8.8.8,80 Pkts 9 PR tcp rule 1",
                "05/03/2024 11:00:05.000000 STATE:NEW 192.168.1.11,1027 -> 203.0.113.7,53 PR udp",
                "05/03/2024 11:17:09.000000 STATE:EXPIRE 192.168.1.11,1027 -> 203.0.113.7,53 Pkts 2 PR udp rule 2",
                "05/03/2024 12:00:05.000000 STATE:NEW 203.0.113.7,40000 -> 192.168.1.10,22 PR tcp",
                "05/03/2024 12:17:09.000000 STATE:CLOSE 203.0.113.7,40000 -> 192.168.1.10,22 Pkts 9 PR tcp rule 3",
                "05/03/2024 13:00:05.000000 STATE:NEW 172.16.5.20,1030 -> 8.8.8.8,25 PR tcp",
                "05/03/2024 13:34:13.000000 STATE:CLOSE 172.16.5.20,1030 -> 8.8.8.8,25 Pkts 9 PR tcp rule 4",
                "05/03/2024 14:00:05.000000 STATE:NEW 203.0.113.7,40001 -> 172.16.5.20,80 PR tcp",
                "05/03/2024 15:08:21.000000 STATE:CLOSE 203.0.113.7,40001 -> 172.16.5.20,80 Pkts 9 PR tcp rule 5",
                "05/03/2024 16:00:05.000000 STATE:NEW 192.168.1.10,1031 -> 172.16.5.20,80 PR tcp",
                "05/03/2024 16:17:09.000000 STATE:CLOSE 192.168.1.10,1031 -> 172.16.5.20,80 Pkts 9 PR tcp rule 6",
                "06/03/2024 13:00:05.000000 STATE:NEW 172.16.5.20,1032 -> 8.8.8.8,25 PR tcp",
                "06/03/2024 13:34:13.000000 STATE:CLOSE 172.16.5.20,1032 -> 8.8.8.8,25 Pkts 9 PR tcp rule 4");
        Future<String> imported = TestSupport.closeMessage();
        // run() is called directly, so the import completes on this thread before the GUI is
        // built.
        new LogImporter(new JDialog(), log).run();
        imported.get(1, TimeUnit.MINUTES);

        gui = new GUI();
        // top 2 keeps two ranked rows per report and sends the rest into the UI057 row.
        gui.settings.put("top", "2");
        gui.settings.put("dmz", "172.16.5.0/24");
        gui.settings.put("internal", "192.168.1.0/24");
        gui.settings.put("start", "2024-03-05 00:00:00");
        gui.settings.put("stop", "2024-03-05 23:59:59");
        Future<String> done = TestSupport.closeMessage();
        // ReportThread gets the GUI's own settings, so the reports, pdf and prints tables it fills
        // are the ones the GUI and these tests read.
        new ReportThread(gui.settings).run();
        finished = done.get(2, TimeUnit.MINUTES);
    }

    @AfterAll
    static void close() {
        gui.frame.dispose();
        licence.close();
    }

    static JPanel panel(String titleKey) {
        return (JPanel) ((Hashtable) gui.settings.get("reports")).get(BUNDLE.getString(titleKey));
    }

    static List<List<String>> rows(JTable table) {
        List<List<String>> rows = new ArrayList<>();
        for (Object row : ((javax.swing.table.DefaultTableModel) table.getModel()).getDataVector()) {
            List<String> cells = new ArrayList<>();
            for (Object cell : (Vector) row) cells.add(String.valueOf(cell));
            rows.add(cells);
        }
        return rows;
    }

    static List<List<String>> rows(String titleKey) {
        return rows(TestSupport.find(panel(titleKey), JTable.class));
    }

    static long charts(JComponent component) {
        // Charts are shown as labels with an icon, so counting those labels gives the chart count.
        return TestSupport.findAll(component, JLabel.class).stream().filter(label -> label.getIcon() != null).count();
    }

    static String text(String key) {
        return BUNDLE.getString(key);
    }

    @Test
    void summaryCountsEventsAndTransferByNetwork() {
        assertTrue(finished.matches(text("UI062") + "\\|" + text("UI061") + " \\d\\d:\\d\\d:\\d\\d"), finished);
        // The 5 March range holds the 4 blocked lines and 7 of the 8 sessions. Their 14336 seconds
        // divided by 1024 give the total of 14.
        assertEquals(List.of(
                List.of(text("UI089"), "2024-03-05 00:00:00 ~ 2024-03-05 23:59:59"),
                List.of(text("UI011"), "4"),
                List.of(text("UI012"), "7"),
                List.of(text("UI013"), "14"),
                List.of(text("UI014"), "2"),
                List.of(text("UI015"), "5"),
                List.of(text("UI016"), "7"),
                List.of(text("UI017"), "1"),
                List.of(text("UI018"), "5"),
                List.of(text("UI019"), "4")), rows("UI009"));
        assertEquals(2, charts(panel("UI009")));
        // The summary panel is also registered under its title in the pdf and prints tables.
        assertEquals(panel("UI009"), ((Hashtable) gui.settings.get("pdf")).get(text("UI009")));
        assertEquals(panel("UI009"), ((Hashtable) gui.settings.get("prints")).get(text("UI009")));
    }

    @Test
    void hourlyListsTheTwentyFourHoursOfTheStartDateAndTheTotal() {
        List<List<String>> rows = rows("UI035");
        // The rows are the 24 hours of the start date plus a total. Hour 10 holds the two sessions
        // opened at 10:00:05, 3 + 2 = 5 of 14 or 35.71%. Hour 14 holds the 4096-second session, 4
        // of 14.
        assertEquals(25, rows.size());
        assertEquals(List.of("2024-03-05 00:00:00 ~ 2024-03-05 00:59:59", "0", "0%"), rows.get(0));
        assertEquals(List.of("2024-03-05 10:00:00 ~ 2024-03-05 10:59:59", "5", "35.71%"), rows.get(10));
        assertEquals(List.of("2024-03-05 14:00:00 ~ 2024-03-05 14:59:59", "4", "28.57%"), rows.get(14));
        assertEquals(List.of(text("UI027"), "14", "100%"), rows.get(24));
        assertEquals(1, charts(panel("UI035")));
    }

    @Test
    void portReportsRankTheTopDestinationPortsOfEachDirection() {
        // These are internal-to-outside sessions by destination port. Port 80 carries 3 of the 6
        // units (50%) and port 443 carries 2. Port 53, as the third port, falls into others, and
        // the internal-to-DMZ session is not counted.
        assertEquals(List.of(
                List.of("1", "80", "1", "3", "50%"),
                List.of("2", "443", "1", "2", "33.33%"),
                List.of(text("UI057"), "", "1", "1", "16.67%"),
                List.of(text("UI027"), "", "3", "6", "100%")), rows("UI080"));
        // Outside-to-internal holds only the port 22 session, so the others row shows 0 and 0%.
        assertEquals(List.of(
                List.of("1", "22", "1", "1", "100%"),
                List.of(text("UI057"), "", "0", "0", "0%"),
                List.of(text("UI027"), "", "1", "1", "100%")), rows("UI081"));
        // Outside-to-DMZ and DMZ-to-outside each hold one session: port 80 with 4 units and port
        // 25 with 2.
        assertEquals(List.of("1", "80", "1", "4", "100%"), rows("UI082").get(0));
        assertEquals(List.of("1", "25", "1", "2", "100%"), rows("UI083").get(0));
        assertEquals(3, rows("UI083").size());
    }

    @Test
    void hostReportsListEachSourceHostOfTheirNetwork() {
        int internal10 = CidrBlock.parseAddress("192.168.1.10");
        int internal11 = CidrBlock.parseAddress("192.168.1.11");
        List<List<String>> internal = rows("UI084");
        // Host row order is not fixed, so the rows are sorted by dotted address before comparing.
        internal.sort((a, b) -> a.get(1).compareTo(b.get(1)));
        // .10 has three sessions, 3 + 2 + 1 = 6 units, and .11 has one session of 1 unit. The
        // percentages share the denominator 9 with the DMZ host's 2, so 6 of 9 is 66.67%.
        assertEquals(List.of(
                List.of("" + internal10, "192.168.1.10", "3", "6", "66.67%"),
                List.of("" + internal11, "192.168.1.11", "1", "1", "11.11%")), internal);
        assertEquals(List.of(
                List.of("" + CidrBlock.parseAddress("172.16.5.20"), "172.16.5.20", "1", "2", "22.22%")), rows("UI085"));
        for (String key : List.of("UI084", "UI085")) {
            JTable table = TestSupport.find(panel(key), JTable.class);
            // The first column of each host table renders the zoom button and is editable, so the
            // button can be clicked.
            assertEquals(ZoomCellRenderer.class, table.getCellRenderer(0, 0).getClass());
            assertTrue(table.isCellEditable(0, 0));
        }
    }

    @Test
    void blockedEventsByProtocolServiceAndHost() {
        List<List<String>> protocols = rows("UI086");
        // TCP leads with both 09:00 blocks. ICMP and UDP tie at one each, so their order is not
        // fixed and they are compared after sorting.
        assertEquals(List.of("TCP", "2", "50%"), protocols.get(0));
        assertEquals(List.of(List.of("ICMP", "1", "25%"), List.of("UDP", "1", "25%")),
                protocols.subList(1, 3).stream().sorted((a, b) -> a.get(0).compareTo(b.get(0))).toList());
        assertEquals(List.of(text("UI030"), "4", "100%"), protocols.get(3));

        List<List<String>> services = rows("UI087");
        // Port 23 leads. The second row is either the ICMP or the UDP block and the other falls
        // into others, so only its percentage is checked.
        assertEquals(List.of("1", "23", "2", "50%"), services.get(0));
        assertEquals("25%", services.get(1).get(3));
        assertEquals(List.of(text("UI057"), "", "1", "25%"), services.get(2));
        assertEquals(List.of(text("UI027"), "", "4", "100%"), services.get(3));

        List<List<String>> hosts = rows("UI088");
        assertEquals(List.of("1", "scanner.test", "2", "50%"), hosts.get(0));
        assertTrue(List.of("203.0.113.9", "198.51.100.3").contains(hosts.get(1).get(1)));
        assertEquals(List.of(text("UI057"), "", "1", "25%"), hosts.get(2));
        assertEquals(List.of(text("UI027"), "", "4", "100%"), hosts.get(3));
        assertEquals(3, charts(panel("UI086")) + charts(panel("UI087")) + charts(panel("UI088")));
    }

    @Test
    void zoomButtonOpensTheWorkstationAnalysis() throws Exception {
        JTable hosts = TestSupport.find(panel("UI084"), JTable.class);
        int row = rows(hosts).get(0).get(1).equals("192.168.1.10") ? 0 : 1;
        Future<String> analysis = TestSupport.answer(JTable.class, dialog -> {
            String shown = dialog.getTitle() + " " + charts(dialog.getRootPane()) + " "
                    + rows(TestSupport.find(dialog, JTable.class));
            TestSupport.button(dialog, text("UI075")).doClick();
            return shown;
        });
        // Database sessions are counted before and after the drill-down to check that it leaves no
        // session open.
        String sessions = "select count(*) from information_schema.system_sessions";
        List<List<String>> open = TestSupport.rows(sessions);
        // Editing the first cell puts the zoom button in place as the editor component, so it can
        // be clicked.
        assertTrue(hosts.editCellAt(row, 0));
        ((JButton) hosts.getEditorComponent()).doClick();

        // The drill-down for .10 counts every session it opened, including the one to the DMZ:
        // port 80 has two sessions, 3 + 1 = 4 of 6 units, or 66.67%.
        assertEquals("Workstation analysis 1 [[1, 80, 2, 4, 66.67%], [2, 443, 1, 2, 33.33%], ["
                + text("UI057") + ", , 0, 0, 0%], [" + text("UI027") + ", , 3, 6, 100%]]",
                analysis.get(1, TimeUnit.MINUTES));
        assertEquals(open, TestSupport.rows(sessions));
    }

    /**
     * Selects the tree node whose text is the translated title, since PDF and print act on the
     * selected report.
     */
    void select(String titleKey) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) gui.reportTree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject().equals(text(titleKey))) {
                gui.reportTree.setSelectionPath(new TreePath(new Object[] {root, root.getChildAt(i)}));
            }
        }
    }

    @Test
    void pdfExportWritesTheSelectedReport() throws Exception {
        File pdf = new File(text("UI035") + ".pdf");
        pdf.delete();
        // With nothing selected, PDF writes no file and logs the print thread error.
        gui.reportTree.clearSelection();
        gui.actionPerformed(new ActionEvent(this, 0, "PDF"));
        assertTrue(!pdf.exists());
        assertTrue(new String(Files.readAllBytes(Paths.get("ipfilter.log"))).contains("Error while starting print thread!"));

        File blocked = new File(text("UI009") + ".pdf");
        // A folder with the PDF's name makes opening the output file fail, and the
        // FileNotFoundException naming it must be logged.
        blocked.mkdir();
        select("UI009");
        gui.actionPerformed(new ActionEvent(this, 0, "PDF"));
        blocked.delete();
        assertTrue(new String(Files.readAllBytes(Paths.get("ipfilter.log"))).contains("FileNotFoundException: " + blocked.getName()));

        select("UI035");
        gui.actionPerformed(new ActionEvent(this, 0, "PDF"));
        // The hourly report fits on one page, and a content stream over 10000 bytes shows the page
        // is not blank.
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        assertTrue(reader.getPageContent(1).length > 10000);
    }

    @Test
    void printSlicesTheSelectedReportIntoPages() {
        select("UI035");
        JComponent component = (JComponent) ((Hashtable) gui.settings.get("prints"))
                .get(gui.reportTree.getLastSelectedPathComponent().toString());
        PageFormat page = new PageFormat();
        // The page count is the component height over the imageable height, rounded up. The
        // default PageFormat is letter paper with one-inch margins, an imageable height of 648, so
        // a component 1000 high gives 2 pages.
        int pages = (int) Math.ceil(component.getHeight() / page.getImageableHeight());
        assertTrue(pages >= 2, "height " + component.getHeight());

        ComponentPrinter printer = new ComponentPrinter(component);
        for (int index = 0; index < pages; index++) {
            BufferedImage image = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
            assertEquals(Printable.PAGE_EXISTS, printer.print(image.getGraphics(), page, index));
            // A new TYPE_INT_RGB image starts black, so a non-black pixel just inside the margin
            // shows the page was painted.
            assertTrue(image.getRGB((int) page.getImageableX() + 5, (int) page.getImageableY() + 5) != Color.BLACK.getRGB());
        }
        // The index one past the last page must report NO_SUCH_PAGE.
        assertEquals(Printable.NO_SUCH_PAGE, printer.print(
                new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics(), page, pages));
    }
}
