/*
 * Builds the firewall log reports on a background thread. The constructor reads settings from a
 * shared parameter table and opens the HSQL database. run then calls eleven report methods in a
 * fixed order, closes the connection and shows the elapsed time. Each report clears its own panel
 * from the "reports" table, shows a progress bar, runs period-bounded queries through
 * executePeriodQuery, builds a chart and a table, and registers a finished panel under the same
 * title in the "pdf" and "prints" tables. The reports share the connection, statement, resultSet
 * and query fields, so they must run one at a time; dmzHostsReport also reuses the host list and
 * total that internalHostsReport sets.
 */
package com.miredor.ipfilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Extends Thread so the queries and chart rendering run away from the caller's thread; start()
 * executes run() once on the new thread.
 */
public final class ReportThread extends Thread {
    /**
     * Number of ranked rows in the top-N reports; later rows are folded into one others row. A
     * value of zero or below sends every row to the others bucket, because rank < topCount is then
     * never true.
     */
    int topCount;
    /**
     * Preferred pixel size of each report's outer scroll pane; inner panels, headers and table
     * viewports are sized from this width minus 20 or 50.
     */
    int tableWidth;
    int tableHeight;
    /**
     * Parameter table shared with the caller. Besides the settings read in the constructor, it
     * holds the "reports", "pdf" and "prints" tables of panels, all keyed by localized report
     * titles.
     */
    Hashtable reportParams;
    /**
     * Start and stop of the report period as text. Every query except the hourly ones binds them
     * as exclusive lower and upper timestamp bounds.
     */
    String[] period;
    /**
     * Network ranges in the textual form CidrBlock accepts; each report builds its own CidrBlock
     * objects from them.
     */
    String dmzAddress;
    String internalAddress;
    JTabbedPane tabbedPane;
    DefaultTableCellRenderer rightAlignRenderer;
    String dbUser;
    String dbPassword;
    Connection connection;
    /**
     * Holds the statement most recently prepared by executePeriodQuery. Callers close it through
     * this field after reading, and closing a JDBC statement also closes its current result set.
     */
    Statement statement;
    /**
     * Overwritten by every query in every report; because these are instance fields, no two
     * reports may run at once on the same instance.
     */
    ResultSet resultSet;
    String query;
    ResourceBundle bundle;
    /**
     * Receives every query failure; after logging, each report carries on with whatever rows and
     * counters it already has.
     */
    LogWriter log;
    /**
     * DMZ source hosts and the "all utilization" transfer total, queried by internalHostsReport
     * and read by dmzHostsReport.
     */
    Vector dmzHostList;
    /**
     * Raw bytes, not kilobytes; internalHostsReport resets it to zero before querying.
     */
    long allTransfer;

    /**
     * Expects params to hold "log", "start", "stop", "top", "dmz" and "internal"; "top" must be an
     * integer string or parseInt throws NumberFormatException. Driver and connection failures are
     * only logged, leaving connection null, so later queries fail inside each report's catch block
     * and are logged there.
     */
    public ReportThread(Hashtable params) {
        // Default layout sizes in pixels, shared by every report panel built later.
        tableWidth = 740;
        tableHeight = 555;
        dbUser = "sa";
        dbPassword = "DB_PASSWORD";

        LicenseChecker.verifyCertificates();

        bundle = ResourceBundle.getBundle("com.miredor.ipfilter.resource.languageBundle", Locale.getDefault());

        reportParams = params;
        // The logger is read before anything else because both catch blocks below write to it.
        log = (LogWriter) reportParams.get("log");

        try {
            // Loading the HSQL driver class lets DriverManager find a driver for the jdbc:hsqldb
            // URL below.
            Class.forName("org.hsqldb.jdbcDriver");
        }
        catch (Exception exception) {
            log.log("INTERNAL: Error while loading HSQL driver!\nJAVA: " + exception + "\n");
        }

        try {
            // Opens the embedded file database at db/firewall, resolved against the process
            // working directory.
            connection = DriverManager.getConnection("jdbc:hsqldb:file:db/firewall", dbUser, dbPassword);
        }
        catch (Exception exception) {
            log.log("INTERNAL: Error while connecting to database!\nJAVA: " + exception + "\n");
        }

        rightAlignRenderer = new DefaultTableCellRenderer();
        // This one renderer instance is shared by the numeric columns of every table built by this
        // thread.
        rightAlignRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

        // Start and stop are stored exactly as given, with no parsing or ordering check; a start
        // later than the stop simply matches no rows.
        period = new String[2];
        period[0] = (String) reportParams.get("start");
        period[1] = (String) reportParams.get("stop");
        topCount = Integer.parseInt((String) reportParams.get("top"));
        dmzAddress = (String) reportParams.get("dmz");
        internalAddress = (String) reportParams.get("internal");
    }

    /**
     * Runs the reports one after another on this thread. Query errors are caught and logged inside
     * each report, so they do not stop later reports. The order matters where reports share state:
     * dmzHostsReport reads fields that internalHostsReport fills.
     */
    public final void run() {
        // Formats the elapsed time as a clock reading. In GMT there is no offset, so a Date built
        // from a duration shows it directly: 125000 ms gives 00:02:05. A duration of a day or more
        // wraps, since HH only runs to 23.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        long startTime = System.currentTimeMillis();

        summaryReport();
        hourlyReport();
        internalOutgoingReport();
        internalIncomingReport();
        dmzOutgoingReport();
        dmzIncomingReport();
        // Must stay before dmzHostsReport, because it resets and fills dmzHostList and
        // allTransfer.
        internalHostsReport();
        dmzHostsReport();
        protocolReport();
        serviceReport();
        hostReport();

        try {
            // The connection is closed only here, after the last report has run.
            connection.close();
        }
        catch (Exception exception) {
            log.log("INTERNAL: Error while closing database!\nJAVA: " + exception + "\n");
        }

        long endTime = System.currentTimeMillis();
        // Completion dialog: UI061 is the message text, followed by the elapsed time, and UI062 is
        // the title.
        JOptionPane.showMessageDialog(
                tabbedPane,
                bundle.getString("UI061") + ' ' + formatter.format(new Date(endTime - startTime)),
                bundle.getString("UI062"),
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    /**
     * Prepares sql, binds from and to as its first two string parameters, and executes it. The SQL
     * must use those two placeholders for the period bounds; any other values are concatenated
     * into the text by the callers. The statement is kept in the statement field rather than
     * returned, so the caller closes it through that field once it has read the result set.
     */
    private ResultSet executePeriodQuery(String sql, String from, String to) throws SQLException {
        PreparedStatement prepared = connection.prepareStatement(sql);
        prepared.setString(1, from);
        prepared.setString(2, to);
        // Storing it here lets each caller's statement.close() release both the statement and the
        // result set it produced.
        statement = prepared;
        return prepared.executeQuery();
    }

    /**
     * Builds the summary tab from nine sequential queries: a headline row plus nine rows of counts
     * and kilobyte totals, and two pie charts, one for blocked versus granted events and one for
     * DMZ versus internal traffic. If one query fails, the catch skips all the remaining queries,
     * and the charts and table are built from the counters and rows filled so far.
     */
    private void summaryReport() {
        LicenseChecker.verifyCertificates();

        // The "reports" table must already hold a panel under this localized title; no null check
        // is made, and this lookup sits outside any try block.
        JPanel summaryPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI009"));
        // Clears the previous run's content so the progress label and bar added below show alone
        // while the queries run.
        summaryPanel.removeAll();
        summaryPanel.validate();
        summaryPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        summaryPanel.add(progressLabel);
        summaryPanel.add(progressBar);
        summaryPanel.validate();

        // Grouping separators and no decimals: 1234567 is shown as 1,234,567.
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        Vector summaryData = new Vector();
        // These counters feed the pie charts. Each stays zero if its query fails or returns no
        // row.
        long blockedCount = 0L;
        long grantedCount = 0L;
        long internalTransferTotal = 0;
        long dmzTransferTotal = 0L;
        long grantedTransferTotal = 0;
        Vector summaryHeadlineRow = new Vector();
        summaryHeadlineRow.add(bundle.getString("UI089"));
        // The headline row shows the period text exactly as it was passed in.
        summaryHeadlineRow.add(period[0] + " ~ " + period[1]);
        summaryData.add(summaryHeadlineRow);

        try {
            // type=0 rows are counted as blocked events here and type=1 rows as granted below.
            // Both bounds are exclusive, so an event stamped exactly at the start or stop is not
            // counted.
            query = "select count(*) from ipfilter where type=0 and timestamp > ?"
                    + " and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                blockedCount = resultSet.getLong(1);
                Vector vector = new Vector();
                vector.add(bundle.getString("UI011"));
                vector.add(decimalFormat.format(blockedCount));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying blocked access event count!\n");
            }
            // Closing before the next executePeriodQuery call releases this statement before the
            // field is overwritten.
            statement.close();

            progressBar.setValue(10);
            query = "select count(*) from ipfilter where type=1 and timestamp > ?"
                    + " and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                grantedCount = resultSet.getLong(1);
                Vector vector = new Vector();
                vector.add(bundle.getString("UI012"));
                vector.add(decimalFormat.format(grantedCount));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying granted access event count!\n");
            }
            statement.close();

            progressBar.setValue(20);
            query = "select sum(transfer) from ipfilter where type=1 and timestamp > ?"
                    + " and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                // sum() over no rows is SQL NULL, which getLong reads as 0, so an empty period
                // shows 0 KB. Integer division by 1024 truncates: 3000 bytes becomes 2 KB.
                grantedTransferTotal = resultSet.getLong(1) / 1024L;
                Vector vector = new Vector();
                vector.add(bundle.getString("UI013"));
                vector.add(decimalFormat.format(grantedTransferTotal));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying granted access transfer count!\n");
            }
            statement.close();

            progressBar.setValue(30);
            // A row counts as DMZ traffic when its address lies strictly between the
            // networkAddress and broadcastAddress values of the range; the two end values
            // themselves are excluded.
            CidrBlock dmzNetwork = new CidrBlock(dmzAddress);
            query = "select sum(transfer) from ipfilter where type=1 and s_ip > " + dmzNetwork.networkAddress()
                    + " and " + "s_ip < " + dmzNetwork.broadcastAddress() + " and " + "timestamp > ?"
                    + " and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                // DMZ outgoing and incoming kilobytes are added together for the traffic pie; the
                // incoming query below adds its half.
                dmzTransferTotal += resultSet.getLong(1) / 1024L;
                Vector vector = new Vector();
                vector.add(bundle.getString("UI014"));
                // The column is read again rather than using dmzTransferTotal, because the
                // incoming query adds to that total and this row should show this query's value
                // alone.
                vector.add(decimalFormat.format(resultSet.getLong(1) / 1024L));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying DMZ outgoing transfer!\n");
            }
            statement.close();

            progressBar.setValue(40);
            query = "select sum(transfer) from ipfilter where type=1 and t_ip > " + dmzNetwork.networkAddress()
                    + " and " + "t_ip < " + dmzNetwork.broadcastAddress() + " and " + "timestamp > ?"
                    + " and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                dmzTransferTotal += resultSet.getLong(1) / 1024L;
                Vector vector = new Vector();
                vector.add(bundle.getString("UI015"));
                vector.add(decimalFormat.format(resultSet.getLong(1) / 1024L));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying DMZ incoming transfer!\n");
            }
            statement.close();

            progressBar.setValue(50);
            // The same pattern for the internal range: internalTransferTotal gathers the outgoing
            // and incoming kilobytes, just as the DMZ total does.
            CidrBlock internalNetwork = new CidrBlock(internalAddress);
            query = "select sum(transfer) from ipfilter where type=1 and s_ip > " + internalNetwork.networkAddress()
                    + " and " + "s_ip < " + internalNetwork.broadcastAddress() + " and " + "timestamp > ?"
                    + " and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                internalTransferTotal += resultSet.getLong(1) / 1024L;
                Vector vector = new Vector();
                vector.add(bundle.getString("UI016"));
                vector.add(decimalFormat.format(resultSet.getLong(1) / 1024L));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying internal outgoing transfer!\n");
            }
            statement.close();

            progressBar.setValue(60);
            query = "select sum(transfer) from ipfilter where type=1 and t_ip > " + internalNetwork.networkAddress()
                    + " and " + "t_ip < " + internalNetwork.broadcastAddress() + " and " + "timestamp > ?"
                    + " and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                internalTransferTotal += resultSet.getLong(1) / 1024L;
                Vector vector = new Vector();
                vector.add(bundle.getString("UI017"));
                vector.add(decimalFormat.format(resultSet.getLong(1) / 1024L));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying internal incoming transfer!\n");
            }
            statement.close();

            progressBar.setValue(70);
            // This row and the next filter on target port 80. They are shown in the table but not
            // added to either traffic total.
            query = "select sum(transfer) from ipfilter where type=1 and t_ip > " + dmzNetwork.networkAddress()
                    + " and " + "t_ip < " + dmzNetwork.broadcastAddress() + " and " + "t_port = 80 and "
                    + "timestamp > ? and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                Vector vector = new Vector();
                vector.add(bundle.getString("UI018"));
                vector.add(decimalFormat.format(resultSet.getLong(1) / 1024L));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying DMZ incoming http access!\n");
            }
            statement.close();

            progressBar.setValue(80);
            query = "select sum(transfer) from ipfilter where type=1 and s_ip > " + internalNetwork.networkAddress()
                    + " and " + "s_ip < " + internalNetwork.broadcastAddress() + " and " + "t_port =80 and "
                    + "timestamp > ? and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                Vector vector = new Vector();
                vector.add(bundle.getString("UI019"));
                vector.add(decimalFormat.format(resultSet.getLong(1) / 1024L));
                summaryData.add(vector);
            } else {
                log.log("INTERNAL: Error while querying internal outgoing http access!\n");
            }
            statement.close();

            // 90 is the last step; the progress bar disappears with the rest of the panel once the
            // charts are ready.
            progressBar.setValue(90);
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying summary information!\nJAVA: " + exception + "\n");
        }

        JLabel blockedChartLabel = new JLabel();
        blockedChartLabel.setPreferredSize(new Dimension(360, 250));
        JLabel internalChartLabel = new JLabel();
        internalChartLabel.setPreferredSize(new Dimension(360, 250));
        DefaultPieDataset blockedDataset = new DefaultPieDataset();
        // Shares are truncated to whole percents by the int cast. For example, 1 blocked and 2
        // granted give 33 and 66, which add up to 99. With no events at all, the float division
        // gives NaN instead of throwing.
        blockedDataset.setValue(bundle.getString("UI020"),
                new Integer((int) ((float) blockedCount / (float) (blockedCount + grantedCount) * 100F)));
        blockedDataset.setValue(bundle.getString("UI021"),
                new Integer((int) ((float) grantedCount / (float) (blockedCount + grantedCount) * 100F)));
        JFreeChart blockedChart = ChartFactory.createPieChart3D(bundle.getString("UI022"), blockedDataset, true, true, true);
        BufferedImage blockedImage = blockedChart.createBufferedImage(360, 250);
        blockedChartLabel.setIcon(new ImageIcon(blockedImage));
        DefaultPieDataset trafficDataset = new DefaultPieDataset();
        // Traffic shares are measured against all granted transfer in kilobytes. For example, 1000
        // KB granted, with 300 KB in the DMZ and 500 KB internal, gives slices of 30 and 50, so
        // the two need not add up to 100.
        trafficDataset.setValue(bundle.getString("UI023"),
                new Integer((int) ((float) dmzTransferTotal / (float) grantedTransferTotal * 100F)));
        trafficDataset.setValue(bundle.getString("UI024"),
                new Integer((int) ((float) internalTransferTotal / (float) grantedTransferTotal * 100F)));
        JFreeChart trafficChart = ChartFactory.createPieChart3D(bundle.getString("UI025"), trafficDataset, true, true, true);
        BufferedImage trafficImage = trafficChart.createBufferedImage(360, 250);
        internalChartLabel.setIcon(new ImageIcon(trafficImage));

        // Removes the progress label and bar before the final layout is added.
        summaryPanel.removeAll();

        JPanel chartsPanel = new JPanel();
        chartsPanel.add(blockedChartLabel);
        chartsPanel.add(internalChartLabel);

        JPanel tablePanel = new JPanel();
        Vector columnNames = new Vector();
        // Two blank column names: the first column holds the localized row labels and the second
        // holds the formatted values.
        columnNames.add("");
        columnNames.add("");
        // An anonymous model that refuses every edit, so the table is display-only; most reports
        // below build their tables the same way.
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        });
        // The viewport is fixed at 160 pixels tall, so rows beyond that scroll inside the table's
        // own pane.
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 20, 160));
        ((DefaultTableModel) resultTable.getModel()).setDataVector(summaryData, columnNames);
        resultTable.getColumnModel().getColumn(1).setCellRenderer(rightAlignRenderer);

        tablePanel.add(new JScrollPane(resultTable));

        // Charts on top and the table below; the one-touch arrows let the user collapse either
        // half.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chartsPanel, tablePanel);
        splitPane.setPreferredSize(new Dimension(tableWidth, tableHeight));
        splitPane.setOneTouchExpandable(true);

        summaryPanel.add(splitPane);
        // Unlike the other reports, the summary registers the tab panel itself, not an inner
        // content panel, under its title in "pdf" and "prints".
        summaryPanel.validate();

        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI009"), summaryPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI009"), summaryPanel);
    }

    /**
     * Splits the start day into 24 one-hour windows and sums transfer in each. The query has no
     * type filter, so blocked and granted events both count. It then shows a bar chart in
     * kilobytes and a table with each hour's share of the day. Only the date part of period[0] is
     * used; the stop value appears only in the header text.
     */
    private void hourlyReport() {
        LicenseChecker.verifyCertificates();

        JPanel hourlyPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI035"));
        hourlyPanel.removeAll();
        hourlyPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        hourlyPanel.add(progressLabel);
        hourlyPanel.add(progressBar);
        hourlyPanel.validate();

        // Pads the hour to two digits so the window bounds read 08:00:00, not 8:00:00.
        DecimalFormat twoDigit = new DecimalFormat("00");
        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        // Up to two decimals, with trailing zeros dropped: 25.0 is shown as 25 and 12.3456 as
        // 12.35.
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        long totalTransfer = 0L;
        String[] timeLabels = new String[24];
        long[] hourlyTransfer = new long[24];
        // Splits on whitespace, and dateParts[0] is the text before the first whitespace
        // character. period[0] must therefore start with the date, followed by a space and the
        // time.
        String[] dateParts = period[0].split("\\s");
        Vector columnNames = new Vector();
        columnNames.add(bundle.getString("UI036"));
        columnNames.add(bundle.getString("UI031"));
        columnNames.add(bundle.getString("UI032"));
        Vector rowData = new Vector();

        try {
            // Each window has exclusive bounds at :00:00 and :59:59, so an event stamped exactly
            // on one of those seconds falls outside every window.
            for (int hour = 0; hour < 24; hour++) {
                // Steps from 0 to 92 in increments of 4 over the 24 hours.
                progressBar.setValue(hour * 4);
                timeLabels[hour] = dateParts[0] + " " + twoDigit.format(hour) + ":00:00" + " ~ " + dateParts[0]
                        + " " + twoDigit.format(hour) + ":59:59";
                query = "select sum(transfer) from ipfilter where timestamp > ? and timestamp < ?";
                resultSet = executePeriodQuery(query, dateParts[0] + " " + twoDigit.format(hour) + ":00:00",
                        dateParts[0] + " " + twoDigit.format(hour) + ":59:59");
                if (resultSet.next()) {
                    // Each hour is kept in raw bytes; conversion to kilobytes happens only when
                    // the chart and table are built, so the percentages use full precision.
                    hourlyTransfer[hour] = resultSet.getLong(1);
                    totalTransfer += resultSet.getLong(1);
                } else {
                    log.log("INTERNAL: no data for hour " + hour + "\n");
                }
                statement.close();
            }
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying hour utilization!\nJAVA: " + exception + "\n");
        }

        // Each hour is a category of one blank-named series, keyed by the hour number from 0 to
        // 23.
        DefaultCategoryDataset chartDataset = new DefaultCategoryDataset();
        for (int hour = 0; hour < 24; hour++) {
            chartDataset.addValue(new Long(hourlyTransfer[hour] / 1024L), "", new Integer(hour));
            Vector row = new Vector();
            row.add(timeLabels[hour]);
            row.add(noDigit.format(hourlyTransfer[hour] / 1024L));
            // Share of the day in percent: 2048 of 8192 bytes gives 25, shown as 25%. With no
            // transfer all day, the float division 0/0 gives NaN instead of throwing.
            row.add(twoPlace.format((float) hourlyTransfer[hour] / (float) totalTransfer * 100F) + '%');
            rowData.add(row);
        }

        Vector summaryRow = new Vector();
        summaryRow.add(bundle.getString("UI027"));
        summaryRow.add(noDigit.format(totalTransfer / 1024L));
        // Written as a literal, because the hour shares are rounded separately and need not add up
        // to exactly 100.
        summaryRow.add("100%");
        rowData.add(summaryRow);

        JLabel chartLabel = new JLabel();
        chartLabel.setPreferredSize(new Dimension(700, 250));
        JFreeChart hourlyChart = ChartFactory.createBarChart3D(bundle.getString("UI037"), bundle.getString("UI036"),
                bundle.getString("UI031"), chartDataset, PlotOrientation.VERTICAL, false, false, false);
        // Series 0 is the only series in this dataset, so every bar is drawn blue.
        hourlyChart.getCategoryPlot().getRenderer().setSeriesPaint(0, Color.blue);
        BufferedImage chartImage = hourlyChart.createBufferedImage(700, 250);
        chartLabel.setIcon(new ImageIcon(chartImage));

        hourlyPanel.removeAll();

        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);

        // The viewport is as tall as all the rows, so the whole table shows without an inner
        // scroll bar. Here there are 25 rows: 24 hours plus the total.
        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        // Preferred widths for the time-window, kilobyte and percent columns.
        int[] columnWidths = new int[]{300, 200, 200};
        for (int col = 0; col < columnWidths.length; col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        resultTable.getColumnModel().getColumn(1).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);

        JScrollPane scrollPane = new JScrollPane(resultTable);

        hourlyPanel.removeAll();

        JLabel headerLabel = new JLabel();
        // The header shows the raw start and stop parameters after localized labels, using Swing's
        // HTML rendering for the bold text and the line break.
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));

        JPanel reportPanel = new JPanel();
        // 300 covers the 50-pixel header and the 250-pixel chart, and the extra 50 leaves slack,
        // so the table fits below them.
        reportPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        reportPanel.add(headerLabel);
        reportPanel.add(chartLabel);
        reportPanel.add(scrollPane);

        // The outer scroll pane has a fixed size, so a tall report scrolls here instead of
        // stretching the tab.
        JScrollPane outerScroll = new JScrollPane(reportPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));

        hourlyPanel.add(outerScroll);
        // The inner reportPanel, not the tab panel, is the component registered below under this
        // report's title.
        hourlyPanel.validate();

        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI035"), reportPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI035"), reportPanel);
    }

    /**
     * Ranks target ports by granted transfer from internal hosts to addresses outside both the
     * internal and DMZ ranges. The first topCount ports get ranked rows and bars, the remaining
     * ports are summed into an others row, and a total row covers every port. Percentages need the
     * grand total, so a second pass fills them in after the result set has been read.
     */
    private void internalOutgoingReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI080"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();

        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        CidrBlock dmzNetwork = new CidrBlock(dmzAddress);
        CidrBlock internalNetwork = new CidrBlock(internalAddress);
        Vector rowData = new Vector();
        int rank = 0;
        long totalEvents = 0L;
        long othersEvents = 0L;
        long totalTransfer = 0L;
        long othersTransfer = 0L;
        DefaultCategoryDataset chartDataset = new DefaultCategoryDataset();

        try {
            // Outgoing here means the source is inside the internal range and the target is in
            // neither range. Ordering by summed transfer, largest first, puts the top ports in the
            // first rows.
            query = "select t_port,count(*),sum(transfer) from ipfilter where type = 1 and s_ip > "
                    + internalNetwork.networkAddress() + " and s_ip < " + internalNetwork.broadcastAddress() + " and "
                    + "not ( t_ip > " + dmzNetwork.networkAddress() + " and t_ip < " + dmzNetwork.broadcastAddress() + " ) and "
                    + "not ( t_ip > " + internalNetwork.networkAddress() + " and t_ip < " + internalNetwork.broadcastAddress() + " ) and "
                    + "timestamp > ? and timestamp < ? "
                    + "group by t_port " + "order by sum(transfer) desc";
            resultSet = executePeriodQuery(query, period[0], period[1]);

            while (resultSet.next()) {
                // Example with topCount 2 and five ports: the first two become ranks 1 and 2,
                // ports three to five go into the others sums, and all five go into the totals.
                if (rank < topCount) {
                    // Bar value in kilobytes, with the port number as the series key and one blank
                    // category, so each port gets its own colored bar.
                    chartDataset.setValue(new Long(resultSet.getLong(3) / 1024L), new Integer(resultSet.getInt(1)), "");
                    Vector row = new Vector();
                    row.add(new Integer(rank + 1));
                    row.add(new Integer(resultSet.getInt(1)));
                    row.add(noDigit.format(resultSet.getInt(2)));
                    row.add(noDigit.format(resultSet.getLong(3) / 1024L));
                    // The raw byte total sits in the percent column for now; once the total is
                    // known, the loop below replaces it with percentage text.
                    row.add(new Long(resultSet.getLong(3)));
                    rowData.add(row);
                } else {
                    othersTransfer += resultSet.getLong(3);
                    othersEvents += resultSet.getLong(2);
                }

                // The totals include every port, ranked or not, so the ranked rows plus the others
                // row add up to the total row.
                totalTransfer += resultSet.getLong(3);
                totalEvents += resultSet.getLong(2);
                rank++;
            }

            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying internal outgoing utilization!\nJAVA: " + exception + "\n");
        }

        // The second pass covers only the ranked rows; the others and total rows are appended
        // afterwards with their shares computed directly. For example, 1500 of 3000 bytes gives
        // 50%.
        for (int row = 0; row < rowData.size(); row++) {
            Vector rowVector = (Vector) rowData.get(row);
            float percentage = (float) ((Long) rowVector.get(4)).longValue() / (float) totalTransfer * 100F;
            rowVector.setElementAt(twoPlace.format(percentage) + "%", 4);
        }

        Vector othersRow = new Vector();
        othersRow.add(bundle.getString("UI057"));
        othersRow.add("");
        othersRow.add(noDigit.format(othersEvents));
        othersRow.add(noDigit.format(othersTransfer / 1024L));
        // When nothing matched, totalTransfer is 0 and the float division gives NaN instead of
        // throwing.
        othersRow.add(twoPlace.format((float) othersTransfer / (float) totalTransfer * 100F) + '%');
        rowData.add(othersRow);

        Vector totalRow = new Vector();
        totalRow.add(bundle.getString("UI027"));
        totalRow.add("");
        totalRow.add(noDigit.format(totalEvents));
        totalRow.add(noDigit.format(totalTransfer / 1024L));
        // The total's share is written as a literal 100%.
        totalRow.add("100%");
        rowData.add(totalRow);

        JLabel chartLabel = new JLabel();
        chartLabel.setPreferredSize(new Dimension(700, 250));
        // The title starts with the configured count, so topCount 10 gives "Top 10" followed by
        // the localized text.
        JFreeChart utilizationChart = ChartFactory.createBarChart3D(
                "Top " + topCount + " " + bundle.getString("UI060"), bundle.getString("UI042"),
                bundle.getString("UI031"), chartDataset, PlotOrientation.VERTICAL, false, true, false);
        BufferedImage chartImage = utilizationChart.createBufferedImage(700, 250);
        chartLabel.setIcon(new ImageIcon(chartImage));

        Vector columnNames = new Vector();
        columnNames.add("#");
        columnNames.add(bundle.getString("UI042"));
        columnNames.add(bundle.getString("UI030"));
        columnNames.add(bundle.getString("UI031"));
        columnNames.add(bundle.getString("UI032"));
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);

        // The viewport is as tall as all the rows, including the others and total rows, so the
        // inner pane never needs to scroll.
        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        int[] columnWidths = new int[]{50, 150, 150, 150, 150};
        for (int col = 0; col < columnWidths.length; col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        // The rank and numeric columns align right through the shared renderer; the port column
        // keeps its default alignment.
        resultTable.getColumnModel().getColumn(0).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(3).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(4).setCellRenderer(rightAlignRenderer);

        JScrollPane scrollPane = new JScrollPane(resultTable);

        reportPanel.removeAll();

        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));

        JPanel chartPanel = new JPanel();
        chartPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        chartPanel.add(headerLabel);
        chartPanel.add(chartLabel);
        chartPanel.add(scrollPane);

        JScrollPane outerScroll = new JScrollPane(chartPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));

        reportPanel.add(outerScroll);
        reportPanel.validate();

        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI080"), chartPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI080"), chartPanel);
    }

    /**
     * The same ranking as internalOutgoingReport with the roles swapped: the target is inside the
     * internal range, the source is in neither range, and rows are still grouped by target port.
     * The ranking, the others and total rows, and the two-pass percentages work the same way.
     */
    private void internalIncomingReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI081"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();

        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        CidrBlock dmzNetwork = new CidrBlock(dmzAddress);
        CidrBlock internalNetwork = new CidrBlock(internalAddress);
        Vector rowData = new Vector();
        int rank = 0;
        long totalEvents = 0L;
        long othersEvents = 0L;
        long totalTransfer = 0L;
        long othersTransfer = 0L;
        DefaultCategoryDataset chartDataset = new DefaultCategoryDataset();

        try {
            // Any source inside the DMZ or the internal range excludes the row, so only traffic
            // arriving from outside both ranges is ranked.
            query = "select t_port,count(*),sum(transfer) from ipfilter where type = 1 and t_ip > "
                    + internalNetwork.networkAddress() + " and t_ip < " + internalNetwork.broadcastAddress() + " and "
                    + "not ( s_ip > " + dmzNetwork.networkAddress() + " and s_ip < " + dmzNetwork.broadcastAddress() + " ) and "
                    + "not ( s_ip > " + internalNetwork.networkAddress() + " and s_ip < " + internalNetwork.broadcastAddress() + " ) and "
                    + "timestamp > ? and timestamp < ? "
                    + "group by t_port " + "order by sum(transfer) desc";
            resultSet = executePeriodQuery(query, period[0], period[1]);

            while (resultSet.next()) {
                if (rank < topCount) {
                    chartDataset.setValue(new Long(resultSet.getLong(3) / 1024L), new Integer(resultSet.getInt(1)), "");
                    Vector row = new Vector();
                    row.add(new Integer(rank + 1));
                    row.add(new Integer(resultSet.getInt(1)));
                    row.add(noDigit.format(resultSet.getInt(2)));
                    row.add(noDigit.format(resultSet.getLong(3) / 1024L));
                    // Raw bytes are held in column 4 again until the second pass turns them into
                    // percentage text.
                    row.add(new Long(resultSet.getLong(3)));
                    rowData.add(row);
                } else {
                    othersTransfer += resultSet.getLong(3);
                    othersEvents += resultSet.getLong(2);
                }

                totalTransfer += resultSet.getLong(3);
                totalEvents += resultSet.getLong(2);
                rank++;
            }

            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying internal incoming utilization!\nJAVA: " + exception + "\n");
        }

        // Shares are taken against the total of all incoming ports, ranked or not.
        for (int row = 0; row < rowData.size(); row++) {
            Vector rowVector = (Vector) rowData.get(row);
            float percentage = (float) ((Long) rowVector.get(4)).longValue() / (float) totalTransfer * 100F;
            rowVector.setElementAt(twoPlace.format(percentage) + "%", 4);
        }

        Vector othersRow = new Vector();
        othersRow.add(bundle.getString("UI057"));
        othersRow.add("");
        othersRow.add(noDigit.format(othersEvents));
        othersRow.add(noDigit.format(othersTransfer / 1024L));
        othersRow.add(twoPlace.format((float) othersTransfer / (float) totalTransfer * 100F) + '%');
        rowData.add(othersRow);
        Vector totalRow = new Vector();
        totalRow.add(bundle.getString("UI027"));
        totalRow.add("");
        totalRow.add(noDigit.format(totalEvents));
        totalRow.add(noDigit.format(totalTransfer / 1024L));
        totalRow.add("100%");
        rowData.add(totalRow);

        JLabel chartLabel = new JLabel();
        chartLabel.setPreferredSize(new Dimension(700, 250));
        JFreeChart utilizationChart = ChartFactory.createBarChart3D(
                "Top " + topCount + " " + bundle.getString("UI068"), bundle.getString("UI042"),
                bundle.getString("UI031"), chartDataset, PlotOrientation.VERTICAL, false, false, false);
        BufferedImage chartImage = utilizationChart.createBufferedImage(700, 250);
        chartLabel.setIcon(new ImageIcon(chartImage));

        Vector columnNames = new Vector();
        columnNames.add("#");
        columnNames.add(bundle.getString("UI042"));
        columnNames.add(bundle.getString("UI030"));
        columnNames.add(bundle.getString("UI031"));
        columnNames.add(bundle.getString("UI032"));

        // Five widths for the rank, port, events, kilobytes and percent columns.
        int[] columnWidths = new int[]{50, 150, 150, 150, 150};
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);
        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        for (int col = 0; col < columnWidths.length; col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        resultTable.getColumnModel().getColumn(0).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(3).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(4).setCellRenderer(rightAlignRenderer);

        JScrollPane scrollPane = new JScrollPane(resultTable);

        reportPanel.removeAll();

        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));

        JPanel chartPanel = new JPanel();
        chartPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        chartPanel.add(headerLabel);
        chartPanel.add(chartLabel);
        chartPanel.add(scrollPane);

        JScrollPane outerScroll = new JScrollPane(chartPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));

        reportPanel.add(outerScroll);
        reportPanel.validate();

        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI081"), chartPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI081"), chartPanel);
    }

    /**
     * The same top-N port ranking, but for sources inside the DMZ range sending to targets outside
     * both ranges.
     */
    private void dmzOutgoingReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI083"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();

        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        CidrBlock dmzNetwork = new CidrBlock(dmzAddress);
        CidrBlock internalNetwork = new CidrBlock(internalAddress);
        Vector rowData = new Vector();
        int rank = 0;
        long totalEvents = 0L;
        long othersEvents = 0L;
        long totalTransfer = 0L;
        long othersTransfer = 0L;
        DefaultCategoryDataset chartDataset = new DefaultCategoryDataset();

        try {
            // The second not-clause drops DMZ-to-internal traffic. With the matching source
            // exclusions in the incoming reports, traffic between the two ranges appears in none
            // of the four port rankings.
            query = "select t_port,count(*),sum(transfer) from ipfilter where type = 1 and s_ip > "
                    + dmzNetwork.networkAddress() + " and s_ip < " + dmzNetwork.broadcastAddress() + " and "
                    + "not ( t_ip > " + dmzNetwork.networkAddress() + " and t_ip < " + dmzNetwork.broadcastAddress() + " ) and "
                    + "not ( t_ip > " + internalNetwork.networkAddress() + " and t_ip < " + internalNetwork.broadcastAddress() + " ) and "
                    + "timestamp > ? and timestamp < ? "
                    + "group by t_port " + "order by sum(transfer) desc";
            resultSet = executePeriodQuery(query, period[0], period[1]);

            while (resultSet.next()) {
                if (rank < topCount) {
                    chartDataset.setValue(new Long(resultSet.getLong(3) / 1024L), new Integer(resultSet.getInt(1)), "");
                    Vector row = new Vector();
                    row.add(new Integer(rank + 1));
                    row.add(new Integer(resultSet.getInt(1)));
                    row.add(noDigit.format(resultSet.getInt(2)));
                    row.add(noDigit.format(resultSet.getLong(3) / 1024L));
                    row.add(new Long(resultSet.getLong(3)));
                    rowData.add(row);
                } else {
                    othersTransfer += resultSet.getLong(3);
                    othersEvents += resultSet.getLong(2);
                }

                totalTransfer += resultSet.getLong(3);
                totalEvents += resultSet.getLong(2);
                // rank counts every row read, so the others bucket begins with the row at index
                // topCount, counting from zero.
                rank++;
            }

            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying DMZ outgoing utilization!\nJAVA: " + exception + "\n");
        }

        for (int row = 0; row < rowData.size(); row++) {
            Vector rowVector = (Vector) rowData.get(row);
            float percentage = (float) ((Long) rowVector.get(4)).longValue() / (float) totalTransfer * 100F;
            rowVector.setElementAt(twoPlace.format(percentage) + "%", 4);
        }

        Vector othersRow = new Vector();
        othersRow.add(bundle.getString("UI057"));
        othersRow.add("");
        othersRow.add(noDigit.format(othersEvents));
        othersRow.add(noDigit.format(othersTransfer / 1024L));
        othersRow.add(twoPlace.format((float) othersTransfer / (float) totalTransfer * 100F) + '%');
        rowData.add(othersRow);
        Vector totalRow = new Vector();
        totalRow.add(bundle.getString("UI027"));
        totalRow.add("");
        totalRow.add(noDigit.format(totalEvents));
        totalRow.add(noDigit.format(totalTransfer / 1024L));
        totalRow.add("100%");
        rowData.add(totalRow);

        JLabel chartLabel = new JLabel();
        chartLabel.setPreferredSize(new Dimension(700, 250));
        JFreeChart utilizationChart = ChartFactory.createBarChart3D(
                "Top " + topCount + " " + bundle.getString("UI059"), bundle.getString("UI042"),
                bundle.getString("UI031"), chartDataset, PlotOrientation.VERTICAL, false, false, false);
        BufferedImage chartImage = utilizationChart.createBufferedImage(700, 250);
        chartLabel.setIcon(new ImageIcon(chartImage));

        Vector columnNames = new Vector();
        columnNames.add("#");
        columnNames.add(bundle.getString("UI042"));
        columnNames.add(bundle.getString("UI030"));
        columnNames.add(bundle.getString("UI031"));
        columnNames.add(bundle.getString("UI032"));

        int[] columnWidths = new int[]{50, 150, 150, 150, 150};
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);

        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        for (int col = 0; col < columnWidths.length; col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        resultTable.getColumnModel().getColumn(0).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(3).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(4).setCellRenderer(rightAlignRenderer);

        JScrollPane scrollPane = new JScrollPane(resultTable);

        reportPanel.removeAll();

        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));

        JPanel chartPanel = new JPanel();
        chartPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        chartPanel.add(headerLabel);
        chartPanel.add(chartLabel);
        chartPanel.add(scrollPane);

        JScrollPane outerScroll = new JScrollPane(chartPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));

        reportPanel.add(outerScroll);
        reportPanel.validate();

        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI083"), chartPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI083"), chartPanel);
    }

    /**
     * Ranks target ports for traffic into the DMZ from sources outside both ranges, with the same
     * ranked, others and total rows.
     */
    private void dmzIncomingReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI082"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();

        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        CidrBlock dmzNetwork = new CidrBlock(dmzAddress);
        CidrBlock internalNetwork = new CidrBlock(internalAddress);
        Vector rowData = new Vector();
        int rank = 0;
        long totalEvents = 0L;
        long othersEvents = 0L;
        long totalTransfer = 0L;
        long othersTransfer = 0L;
        DefaultCategoryDataset chartDataset = new DefaultCategoryDataset();

        try {
            // The target must lie in the DMZ range, and both not-clauses then remove sources from
            // either range.
            query = "select t_port,count(*),sum(transfer) from ipfilter where type = 1 and t_ip > "
                    + dmzNetwork.networkAddress() + " and t_ip < " + dmzNetwork.broadcastAddress() + " and "
                    + "not ( s_ip > " + dmzNetwork.networkAddress() + " and s_ip < " + dmzNetwork.broadcastAddress() + " ) and "
                    + "not ( s_ip > " + internalNetwork.networkAddress() + " and s_ip < " + internalNetwork.broadcastAddress() + " ) and "
                    + "timestamp > ? and timestamp < ? "
                    + "group by t_port " + "order by sum(transfer) desc";
            resultSet = executePeriodQuery(query, period[0], period[1]);

            while (resultSet.next()) {
                if (rank < topCount) {
                    chartDataset.setValue(new Long(resultSet.getLong(3) / 1024L), new Integer(resultSet.getInt(1)), "");
                    Vector row = new Vector();
                    row.add(new Integer(rank + 1));
                    row.add(new Integer(resultSet.getInt(1)));
                    row.add(noDigit.format(resultSet.getInt(2)));
                    row.add(noDigit.format(resultSet.getLong(3) / 1024L));
                    row.add(new Long(resultSet.getLong(3)));
                    rowData.add(row);
                } else {
                    othersTransfer += resultSet.getLong(3);
                    othersEvents += resultSet.getLong(2);
                }

                totalTransfer += resultSet.getLong(3);
                totalEvents += resultSet.getLong(2);
                rank++;
            }

            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying dmz incoming utilization!\nJAVA: " + exception + "\n");
        }

        for (int row = 0; row < rowData.size(); row++) {
            Vector rowVector = (Vector) rowData.get(row);
            float percentage = (float) ((Long) rowVector.get(4)).longValue() / (float) totalTransfer * 100F;
            rowVector.setElementAt(twoPlace.format(percentage) + "%", 4);
        }

        Vector othersRow = new Vector();
        othersRow.add(bundle.getString("UI057"));
        othersRow.add("");
        othersRow.add(noDigit.format(othersEvents));
        othersRow.add(noDigit.format(othersTransfer / 1024L));
        othersRow.add(twoPlace.format((float) othersTransfer / (float) totalTransfer * 100F) + '%');
        rowData.add(othersRow);
        Vector totalRow = new Vector();
        totalRow.add(bundle.getString("UI027"));
        totalRow.add("");
        totalRow.add(noDigit.format(totalEvents));
        totalRow.add(noDigit.format(totalTransfer / 1024L));
        totalRow.add("100%");
        rowData.add(totalRow);

        JLabel chartLabel = new JLabel();
        chartLabel.setPreferredSize(new Dimension(700, 250));
        JFreeChart utilizationChart = ChartFactory.createBarChart3D(
                "Top " + topCount + " " + bundle.getString("UI067"), bundle.getString("UI042"),
                bundle.getString("UI031"), chartDataset, PlotOrientation.VERTICAL, false, false, false);
        BufferedImage chartImage = utilizationChart.createBufferedImage(700, 250);
        chartLabel.setIcon(new ImageIcon(chartImage));

        Vector columnNames = new Vector();
        columnNames.add("#");
        columnNames.add(bundle.getString("UI042"));
        columnNames.add(bundle.getString("UI030"));
        columnNames.add(bundle.getString("UI031"));
        columnNames.add(bundle.getString("UI032"));

        int[] columnWidths = new int[]{50, 150, 150, 150, 150};
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);

        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        for (int col = 0; col < columnWidths.length; col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        resultTable.getColumnModel().getColumn(0).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(3).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(4).setCellRenderer(rightAlignRenderer);

        JScrollPane scrollPane = new JScrollPane(resultTable);

        reportPanel.removeAll();

        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));

        JPanel chartPanel = new JPanel();
        chartPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        chartPanel.add(headerLabel);
        chartPanel.add(chartLabel);
        chartPanel.add(scrollPane);

        JScrollPane outerScroll = new JScrollPane(chartPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));

        reportPanel.add(outerScroll);
        reportPanel.validate();

        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI082"), chartPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI082"), chartPanel);
    }

    /**
     * Lists each internal source address seen in the period with its event count, transfer in
     * kilobytes and share of all granted transfer sourced from the DMZ or internal range. It also
     * fills dmzHostList and allTransfer for dmzHostsReport, so it must run first. Each host costs
     * two more queries, so the run time grows with the number of hosts.
     */
    private void internalHostsReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI084"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();
        CidrBlock dmzNetwork = new CidrBlock(dmzAddress);
        CidrBlock internalNetwork = new CidrBlock(internalAddress);
        Vector internalHostList = new Vector();
        // Replaced on every call, so dmzHostsReport only sees hosts from the current period.
        dmzHostList = new Vector();
        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        allTransfer = 0L;
        long hostTransfer = 0L;

        try {
            // The denominator for both host reports: granted transfer whose source lies in either
            // range, in raw bytes.
            query = "select sum(transfer) from ipfilter where type = 1 and ( ( s_ip > " + dmzNetwork.networkAddress()
                    + " and s_ip < " + dmzNetwork.broadcastAddress() + " ) or " + "( s_ip > " + internalNetwork.networkAddress()
                    + " and s_ip < " + internalNetwork.broadcastAddress() + " ) ) and " + "timestamp > ?"
                    + " and timestamp < ?";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            if (resultSet.next()) {
                // A NULL sum reads as 0, and every host share below then comes out as NaN or
                // Infinity from float division instead of throwing.
                allTransfer = resultSet.getLong(1);
            }
            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying all utilization!\nJAVA: " + exception + "\n");
        }

        try {
            // group by s_ip yields each internal source address once. Unlike the denominator query
            // there is no type filter, so hosts with only blocked events are listed too.
            query = "select s_ip from ipfilter where s_ip > " + internalNetwork.networkAddress() + " and s_ip < "
                    + internalNetwork.broadcastAddress() + " and " + "timestamp > ? and timestamp < ?"
                    + " " + "group by s_ip";
            resultSet = executePeriodQuery(query, period[0], period[1]);

            while (resultSet.next()) {
                internalHostList.add(new Integer(resultSet.getInt(1)));
            }

            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying internal workstation list!\nJAVA: " + exception + "\n");
        }

        try {
            // The same list for the DMZ range, kept in the field for dmzHostsReport to read.
            query = "select s_ip from ipfilter where s_ip > " + dmzNetwork.networkAddress() + " and s_ip < "
                    + dmzNetwork.broadcastAddress() + " and " + "timestamp > ? and timestamp < ?"
                    + " " + "group by s_ip";
            resultSet = executePeriodQuery(query, period[0], period[1]);
            while (resultSet.next()) {
                dmzHostList.add(new Integer(resultSet.getInt(1)));
            }

            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying DMZ workstation list!\nJAVA: " + exception + "\n");
        }

        progressBar.setValue(10);
        Vector columnNames = new Vector();
        columnNames.add("");
        columnNames.add(bundle.getString("UI029"));
        columnNames.add(bundle.getString("UI030"));
        columnNames.add(bundle.getString("UI031"));
        columnNames.add(bundle.getString("UI032"));
        Vector rowData = new Vector();

        for (int host = 0; host < internalHostList.size(); host++) {
            try {
                Vector row = new Vector();
                // Column 0 keeps the raw Integer address; JTable passes this value to the renderer
                // and editor installed on that column.
                row.add(internalHostList.get(host));
                row.add(CidrBlock.formatAddress(((Integer) internalHostList.get(host)).intValue()));
                // The address integer is written into the SQL text, and only the period bounds are
                // bound as parameters. This count has no type filter, so blocked and granted
                // events both count.
                query = "select count(*) from ipfilter where s_ip = " + ((Integer) internalHostList.get(host)).intValue()
                        + " and " + "timestamp > ? and timestamp < ?";
                resultSet = executePeriodQuery(query, period[0], period[1]);
                if (resultSet.next()) {
                    row.add(noDigit.format(resultSet.getInt(1)));
                }
                statement.close();
                query = "select sum(transfer) from ipfilter where s_ip = " + ((Integer) internalHostList.get(host)).intValue()
                        + " and " + "timestamp > ? and timestamp < ?";
                resultSet = executePeriodQuery(query, period[0], period[1]);
                if (resultSet.next()) {
                    // Raw bytes are kept for the share below, so truncation to kilobytes does not
                    // affect it.
                    hostTransfer = resultSet.getLong(1);
                    row.add(noDigit.format(resultSet.getLong(1) / 1024L));
                }
                statement.close();
                // The share is taken against allTransfer: 512 of 2048 bytes gives 25%.
                row.add(twoPlace.format((float) hostTransfer / (float) allTransfer * 100F) + "%");
                rowData.add(row);
                // Integer division happens first. With 3 hosts the step is 40 / 3 = 13, giving
                // values 10, 23 and 36; with more than 40 hosts the step is 0 and the value stays
                // 10.
                progressBar.setValue(10 + 40 / internalHostList.size() * host);
            } catch (Exception exception) {
                log.log("INTERNAL: Error while analyzing internal host: "
                        + CidrBlock.formatAddress(((Integer) internalHostList.get(host)).intValue()) + "\n" + "JAVA: "
                        + exception + "\n");
            }
        }

        JLabel titleLabel = new JLabel(bundle.getString("UI033"));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));
        // Only column 0 is editable, so clicks there reach the WorkstationAnalysisEditor installed
        // below; all other columns are display-only.
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                if (j == 0) {
                    return true;
                } else return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);
        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        int[] columnWidths = new int[]{50, 150, 150, 150, 150};
        // Loops over the five column names, which match the five widths.
        for (int col = 0; col < columnNames.size(); col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        // Column 0 gets a new ZoomCellRenderer and an editor built from the shared parameter
        // table; the numeric columns share the right-align renderer.
        resultTable.getColumnModel().getColumn(0).setCellRenderer(new ZoomCellRenderer());
        WorkstationAnalysisEditor editor = new WorkstationAnalysisEditor(reportParams);
        resultTable.getColumnModel().getColumn(0).setCellEditor(editor);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(3).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(4).setCellRenderer(rightAlignRenderer);
        JScrollPane scrollPane = new JScrollPane(resultTable);
        reportPanel.removeAll();
        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));
        JPanel contentPanel = new JPanel();
        contentPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        contentPanel.add(headerLabel);
        contentPanel.add(scrollPane);
        JScrollPane outerScroll = new JScrollPane(contentPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));
        reportPanel.add(outerScroll);
        reportPanel.validate();
        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI084"), contentPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI084"), contentPanel);
    }

    /**
     * Lists each DMZ source address collected by internalHostsReport with its granted event count,
     * transfer and share of allTransfer. It runs no list or total query of its own, so it depends
     * on internalHostsReport having run earlier in the same run.
     */
    private void dmzHostsReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI085"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();
        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        Vector columnNames = new Vector();
        columnNames.add("");
        columnNames.add(bundle.getString("UI029"));
        columnNames.add(bundle.getString("UI030"));
        columnNames.add(bundle.getString("UI031"));
        columnNames.add(bundle.getString("UI032"));

        Vector rowData = new Vector();
        long hostTransfer = 0L;
        // If the DMZ host query failed or found nothing, dmzHostList is empty and the table shows
        // only its header.
        for (int host = 0; host < dmzHostList.size(); host++) {
            try {
                Vector row = new Vector();
                row.add(dmzHostList.get(host));
                row.add(CidrBlock.formatAddress(((Integer) dmzHostList.get(host)).intValue()));
                // This count filters on type = 1, so only granted events are counted, while the
                // transfer sum below has no type filter.
                query = "select count(*) from ipfilter where type = 1 and s_ip = " + ((Integer) dmzHostList.get(host)).intValue()
                        + " and " + "timestamp > ? and timestamp < ?";
                resultSet = executePeriodQuery(query, period[0], period[1]);
                if (resultSet.next()) {
                    row.add(noDigit.format(resultSet.getInt(1)));
                }
                statement.close();
                query = "select sum(transfer) from ipfilter where s_ip = " + ((Integer) dmzHostList.get(host)).intValue()
                        + " and " + "timestamp > ? and timestamp < ?";
                resultSet = executePeriodQuery(query, period[0], period[1]);
                if (resultSet.next()) {
                    hostTransfer = resultSet.getLong(1);
                    row.add(noDigit.format(resultSet.getLong(1) / 1024L));
                }
                statement.close();
                row.add(twoPlace.format((float) hostTransfer / (float) allTransfer * 100F) + "%");
                rowData.add(row);
                // Continues from 50, using the same integer-division steps as the internal host
                // list.
                progressBar.setValue(50 + 40 / dmzHostList.size() * host);
            } catch (Exception exception) {
                log.log("INTERNAL: Error while analyzing DMZ host: "
                        + CidrBlock.formatAddress(((Integer) dmzHostList.get(host)).intValue()) + "\n" + "JAVA: " + exception
                        + "\n");
            }
        }

        JLabel titleLabel = new JLabel(bundle.getString("UI034"));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));

        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                if (j == 0) {
                    return true;
                } else return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);
        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        int[] columnWidths = new int[]{50, 150, 150, 150, 150};
        for (int col = 0; col < columnNames.size(); col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        resultTable.getColumnModel().getColumn(0).setCellRenderer(new ZoomCellRenderer());
        WorkstationAnalysisEditor editor = new WorkstationAnalysisEditor(reportParams);
        resultTable.getColumnModel().getColumn(0).setCellEditor(editor);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(3).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(4).setCellRenderer(rightAlignRenderer);
        JScrollPane scrollPane = new JScrollPane(resultTable);
        reportPanel.removeAll();
        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));
        JPanel contentPanel = new JPanel();
        contentPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        contentPanel.add(headerLabel);
        // In this report the centered title label sits between the header and the table.
        contentPanel.add(titleLabel);
        contentPanel.add(scrollPane);
        JScrollPane outerScroll = new JScrollPane(contentPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));
        reportPanel.add(outerScroll);
        reportPanel.validate();
        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI085"), contentPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI085"), contentPanel);
    }

    /**
     * Counts blocked events by IP protocol number and names the common protocols. It shows a pie
     * chart and a table with each protocol's share of the blocked events counted.
     */
    private void protocolReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI086"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();
        Hashtable protocolTable = new Hashtable();
        // Standard IP protocol numbers: 1 is ICMP, 6 is TCP and 17 is UDP; any other number is
        // shown as the number itself.
        protocolTable.put(new Integer(1), "ICMP");
        protocolTable.put(new Integer(6), "TCP");
        protocolTable.put(new Integer(17), "UDP");
        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        Vector columnNames = new Vector();
        columnNames.add(bundle.getString("UI039"));
        columnNames.add(bundle.getString("UI030"));
        columnNames.add(bundle.getString("UI040"));
        Vector rowData = new Vector();
        int totalBlocked = 0;
        DefaultPieDataset chartDataset = new DefaultPieDataset();

        try {
            // Blocked events only (type 0), grouped by protocol, with the largest count first.
            query = "select protocol,count(protocol) from ipfilter where type = 0 and timestamp > ?"
                    + " and timestamp < ? " + "group by protocol " + "order by count(protocol) desc";
            resultSet = executePeriodQuery(query, period[0], period[1]);

            while (resultSet.next()) {
                // Protocol values of 0 or below are skipped entirely and left out of totalBlocked,
                // so shares cover positive protocol numbers only.
                if (resultSet.getInt(1) > 0) {
                    Vector row = new Vector();
                    if (protocolTable.containsKey(new Integer(resultSet.getInt(1)))) {
                        row.add(protocolTable.get(new Integer(resultSet.getInt(1))));
                        chartDataset.setValue(
                                (String) protocolTable.get(new Integer(resultSet.getInt(1))),
                                new Integer(resultSet.getInt(2))
                        );
                    } else {
                        row.add(new Integer(resultSet.getInt(1)));
                        // Unknown protocols use the number's text as the pie key, so each one
                        // still gets its own slice.
                        chartDataset.setValue(Integer.toString(resultSet.getInt(1)), new Integer(resultSet.getInt(2)));
                    }

                    row.add(noDigit.format(resultSet.getInt(2)));
                    // The raw count is parked in the percent column until totalBlocked is known.
                    row.add(new Integer(resultSet.getInt(2)));
                    rowData.add(row);
                    totalBlocked += resultSet.getInt(2);
                }
            }

            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying protocol threat!\nJAVA: " + exception + "\n");
        }

        for (int row = 0; row < rowData.size(); row++) {
            Vector rowVector = (Vector) rowData.get(row);
            // Example: 30 of 120 blocked events gives 25%.
            float percentage = (float) ((Integer) rowVector.get(2)).intValue() / (float) totalBlocked * 100F;
            rowVector.setElementAt(twoPlace.format(percentage) + "%", 2);
        }

        Vector totalRow = new Vector();
        // The total row's label is the same UI030 text used for the count column header.
        totalRow.add(bundle.getString("UI030"));
        totalRow.add(noDigit.format(totalBlocked));
        totalRow.add("100%");
        rowData.add(totalRow);
        JLabel chartLabel = new JLabel();
        chartLabel.setPreferredSize(new Dimension(350, 250));
        // Legend on, tooltips and URLs off.
        JFreeChart threatChart = ChartFactory.createPieChart3D(bundle.getString("UI041"), chartDataset, true, false, false);
        BufferedImage chartImage = threatChart.createBufferedImage(350, 250);
        chartLabel.setIcon(new ImageIcon(chartImage));
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);

        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        int[] columnWidths = new int[]{100, 300, 300};
        for (int col = 0; col < columnWidths.length; col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        resultTable.getColumnModel().getColumn(1).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        JScrollPane scrollPane = new JScrollPane(resultTable);
        reportPanel.removeAll();
        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));
        JPanel contentPanel = new JPanel();
        contentPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        contentPanel.add(headerLabel);
        contentPanel.add(chartLabel);
        contentPanel.add(scrollPane);
        JScrollPane outerScroll = new JScrollPane(contentPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));
        reportPanel.add(outerScroll);
        reportPanel.validate();
        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI086"), contentPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI086"), contentPanel);
    }

    /**
     * Ranks target ports by their number of blocked events. The top ports get bars and ranked
     * rows, the remaining ports go into an others row, and a total row follows.
     */
    private void serviceReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI087"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();
        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        Vector columnNames = new Vector();
        columnNames.add("#");
        columnNames.add(bundle.getString("UI042"));
        columnNames.add(bundle.getString("UI030"));
        columnNames.add(bundle.getString("UI040"));
        Vector rowData = new Vector();
        int rank = 0;
        int totalBlocked = 0;
        int othersBlocked = 0;
        DefaultCategoryDataset chartDataset = new DefaultCategoryDataset();

        try {
            // Grouped by target port with counts descending, so the first rows are the
            // most-blocked ports.
            query = "select t_port,count(*) from ipfilter where type = 0 and timestamp > ?"
                    + " and timestamp < ? " + "group by t_port " + "order by count(*) desc";
            resultSet = executePeriodQuery(query, period[0], period[1]);

            while (resultSet.next()) {
                if (rank < topCount) {
                    // Bar height is the blocked count, with one series per port number.
                    chartDataset.setValue(new Integer(resultSet.getInt(2)), new Integer(resultSet.getInt(1)), "");
                    Vector row = new Vector();
                    row.add(new Integer(rank + 1));
                    row.add(new Integer(resultSet.getInt(1)));
                    row.add(noDigit.format(resultSet.getInt(2)));
                    row.add(new Integer(resultSet.getInt(2)));
                    rowData.add(row);
                } else {
                    othersBlocked += resultSet.getInt(2);
                }

                totalBlocked += resultSet.getInt(2);
                rank++;
            }

            // The others row is built inside the try after the loop, so a failed query leaves it
            // out as well. It stores an Integer in column 3 so the percentage pass converts it
            // along with the ranked rows.
            Vector othersRow = new Vector();
            othersRow.add(bundle.getString("UI057"));
            othersRow.add("");
            othersRow.add(noDigit.format(othersBlocked));
            othersRow.add(new Integer(othersBlocked));
            rowData.add(othersRow);

            statement.close();
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying service threat!\nJAVA: " + exception + "\n");
        }

        for (int row = 0; row < rowData.size(); row++) {
            Vector rowVector = (Vector) rowData.get(row);
            // Covers the ranked rows and the others row: 50 others out of 200 total gives 25%.
            float percentage = (float) ((Integer) rowVector.get(3)).intValue() / (float) totalBlocked * 100F;
            rowVector.setElementAt(twoPlace.format(percentage) + "%", 3);
        }

        Vector totalRow = new Vector();
        totalRow.add(bundle.getString("UI027"));
        totalRow.add("");
        totalRow.add(noDigit.format(totalBlocked));
        totalRow.add("100%");
        rowData.add(totalRow);
        JLabel chartLabel = new JLabel();
        chartLabel.setPreferredSize(new Dimension(700, 250));
        JFreeChart threatChart = ChartFactory.createBarChart3D(bundle.getString("UI043"), bundle.getString("UI042"),
                bundle.getString("UI044"), chartDataset, PlotOrientation.VERTICAL, false, false, false);
        BufferedImage chartImage = threatChart.createBufferedImage(700, 250);
        chartLabel.setIcon(new ImageIcon(chartImage));
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        });
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);
        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        int[] columnWidths = new int[]{100, 200, 200, 200};
        for (int col = 0; col < columnWidths.length; col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        resultTable.getColumnModel().getColumn(0).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(3).setCellRenderer(rightAlignRenderer);
        JScrollPane scrollPane = new JScrollPane(resultTable);
        reportPanel.removeAll();
        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));
        JPanel contentPanel = new JPanel();
        contentPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        contentPanel.add(headerLabel);
        contentPanel.add(chartLabel);
        contentPanel.add(scrollPane);
        JScrollPane outerScroll = new JScrollPane(contentPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));
        reportPanel.add(outerScroll);
        reportPanel.validate();
        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI087"), contentPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI087"), contentPanel);
    }

    /**
     * Ranks source addresses by blocked event count. The top addresses are shown by resolved host
     * name, with a bar chart, an others row and a total row. One name lookup runs per ranked row
     * while the result set is still open.
     */
    private void hostReport() {
        LicenseChecker.verifyCertificates();

        JPanel reportPanel = (JPanel) ((Hashtable) reportParams.get("reports")).get(bundle.getString("UI088"));
        reportPanel.removeAll();
        reportPanel.repaint();

        JLabel progressLabel = new JLabel(bundle.getString("UI010"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        reportPanel.add(progressLabel);
        reportPanel.add(progressBar);
        reportPanel.validate();
        DecimalFormat noDigit = new DecimalFormat("#,###,###");
        DecimalFormat twoPlace = new DecimalFormat("#,###,###.##");
        Vector columnNames = new Vector();
        columnNames.add("#");
        columnNames.add(bundle.getString("UI050"));
        columnNames.add(bundle.getString("UI044"));
        columnNames.add(bundle.getString("UI040"));
        Vector rowData = new Vector();
        int rank = 0;
        int totalBlocked = 0;
        int othersBlocked = 0;
        DefaultCategoryDataset chartDataset = new DefaultCategoryDataset();

        try {
            // group by s_ip gives one row per blocked source, most-blocked first.
            query = "select s_ip,count(*) from ipfilter where type = 0 and timestamp > ?"
                    + " and timestamp < ? " + "group by s_ip " + "order by count(*) desc";
            resultSet = executePeriodQuery(query, period[0], period[1]);

            while (resultSet.next()) {
                if (rank < topCount) {
                    // The chart series is keyed by the integer address, not by the host name shown
                    // in the table.
                    chartDataset.setValue(
                            new Integer(resultSet.getInt(2)),
                            new Integer(resultSet.getInt(1)),
                            ""
                    );

                    // getByName on a literal address does no lookup; getHostName below does a
                    // reverse lookup, may block until the resolver answers, and returns the
                    // address text when no name is found.
                    InetAddress address = InetAddress.getByName(CidrBlock.formatAddress(resultSet.getInt(1)));
                    Vector row = new Vector();
                    row.add(new Integer(rank + 1));
                    row.add(address.getHostName());
                    row.add(noDigit.format(resultSet.getInt(2)));
                    row.add(new Integer(resultSet.getInt(2)));
                    rowData.add(row);
                } else {
                    othersBlocked += resultSet.getInt(2);
                }

                totalBlocked += resultSet.getInt(2);
                rank++;
            }

            // This close and the others row only happen after a complete loop; if a lookup throws,
            // the catch skips the remaining rows and the others row.
            statement.close();
            Vector othersRow = new Vector();
            othersRow.add(bundle.getString("UI057"));
            othersRow.add("");
            othersRow.add(noDigit.format(othersBlocked));
            othersRow.add(new Integer(othersBlocked));
            rowData.add(othersRow);
        } catch (Exception exception) {
            log.log("INTERNAL: Error while querying host threat!\nJAVA: " + exception + "\n");
        }

        for (int row = 0; row < rowData.size(); row++) {
            Vector rowVector = (Vector) rowData.get(row);
            // Percentage pass over the ranked rows and the others row, against all blocked events.
            float percentage = (float) ((Integer) rowVector.get(3)).intValue() / (float) totalBlocked * 100F;
            rowVector.setElementAt(twoPlace.format(percentage) + "%", 3);
        }

        Vector totalRow = new Vector();
        totalRow.add(bundle.getString("UI027"));
        totalRow.add("");
        totalRow.add(noDigit.format(totalBlocked));
        totalRow.add("100%");
        rowData.add(totalRow);
        JLabel chartLabel = new JLabel();
        chartLabel.setPreferredSize(new Dimension(700, 250));
        JFreeChart threatChart = ChartFactory.createBarChart3D(bundle.getString("UI051"), bundle.getString("UI050"),
                bundle.getString("UI044"), chartDataset, PlotOrientation.VERTICAL, false, false, false);
        BufferedImage chartImage = threatChart.createBufferedImage(700, 250);
        chartLabel.setIcon(new ImageIcon(chartImage));
        JTable resultTable = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int i, int j) {
                return false;
            }
        }) {
            // Shows the full host name as a tooltip over the name column, where a long name may
            // not fit its 200-pixel preferred width; other columns show no tooltip.
            public final String getToolTipText(MouseEvent event) {
                Point point = event.getPoint();
                int row = rowAtPoint(point);
                // The view column is converted to the model index, so the host-name check still
                // holds if the user drags columns into a new order; the name is read from the model.
                int col = convertColumnIndexToModel(columnAtPoint(point));
                if (col == 1)
                    return (String) getModel().getValueAt(row, col);
                else
                    return null;
            }
        };
        ((DefaultTableModel) resultTable.getModel()).setDataVector(rowData, columnNames);
        int tableHeightPx = resultTable.getRowHeight() * resultTable.getRowCount();
        resultTable.setPreferredScrollableViewportSize(new Dimension(tableWidth - 50, tableHeightPx));
        int[] columnWidths = new int[]{100, 200, 200, 200};
        for (int col = 0; col < columnWidths.length; col++) {
            resultTable.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[col]);
        }
        resultTable.getColumnModel().getColumn(0).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(2).setCellRenderer(rightAlignRenderer);
        resultTable.getColumnModel().getColumn(3).setCellRenderer(rightAlignRenderer);
        JScrollPane scrollPane = new JScrollPane(resultTable);
        reportPanel.removeAll();
        JLabel headerLabel = new JLabel();
        headerLabel.setText("<html>" + "<b>" + bundle.getString("UI052") + ":</b> " + reportParams.get("start") + "<br>"
                + "<b>" + bundle.getString("UI053") + ":</b> " + reportParams.get("stop") + "</html>");
        headerLabel.setPreferredSize(new Dimension(tableWidth - 20, 50));
        JPanel contentPanel = new JPanel();
        contentPanel.setPreferredSize(new Dimension(tableWidth - 20, 300 + tableHeightPx + 50));
        contentPanel.add(headerLabel);
        contentPanel.add(chartLabel);
        contentPanel.add(scrollPane);
        JScrollPane outerScroll = new JScrollPane(contentPanel);
        outerScroll.setPreferredSize(new Dimension(tableWidth, tableHeight));
        reportPanel.add(outerScroll);
        reportPanel.validate();
        ((Hashtable) reportParams.get("pdf")).put(bundle.getString("UI088"), contentPanel);
        ((Hashtable) reportParams.get("prints")).put(bundle.getString("UI088"), contentPanel);
    }
}
