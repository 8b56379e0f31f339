/*
 * Main window of a report tool for ipfilter log data: the constructor loads defaults and saved
 * preferences into one shared settings table, builds a toolbar whose buttons carry action
 * commands, and builds a tree of report titles beside a panel holding one hidden panel per title.
 * actionPerformed dispatches on the command to import a log, save preferences, start a report,
 * purge a date range, edit settings, print, export to PDF or show the about box, starting worker
 * threads for the long tasks. valueChanged shows the report panel matching the selected tree node.
 * The settings table is the state shared with workers and dialogs, keyed by strings such as "top",
 * "dmz", "internal", "start", "stop", "reports", "pdf", "prints" and "root".
 */
package com.miredor.ipfilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * implements the GUI component
 */
public class GUI implements ActionListener, TreeSelectionListener {
    
    /**
     * Default for the "top" setting; it is stored as a string, like the values read from the
     * preferences file.
     */
    int topCount = 20;
    /**
     * Window size in pixels; the frame, split pane and report panels are all sized from these two
     * values.
     */
    int frameWidth = 1000;
    int frameHeight = 700;
    /**
     * Preferences XML file relative to the working directory, read in the constructor and written
     * by the Save command.
     */
    String prefsFile = "ipfilter.xml";
    String logFileName = "ipfilter.log";
    
    // GUI components
    JFrame frame;
    JPanel navPanel;
    JPanel reportPanel;
    JTree reportTree;
    
    // status label
    JLabel statusLabel;
    
    // log writer
    LogWriter logger;
    
    // resource bundle
    ResourceBundle messages;
    
    // tables
    Hashtable settings;
    
    public GUI() {
        
        LicenseChecker.verifyCertificates();
        
        // load resource bundle
        this.messages = ResourceBundle.getBundle
        ("com.miredor.ipfilter.resource.languageBundle",
        Locale.getDefault());
        
        // initialize the settings hashtable
        this.settings = new Hashtable();
        
        // The log writer is created before the preferences are read so parse failures can be
        // logged, and is also placed in settings for code that receives the table.
        this.logger = new LogWriter(this.logFileName);
        this.settings.put("log", logger);
        
        // set default settings
        this.settings.put("top", Integer.toString(this.topCount));
        
        // add a hashtable of components to the session
        // for printing PDF's
        this.settings.put("pdf", new Hashtable());
        // Maps keyed by report title and looked up by the PDF and PRINT commands; this class only
        // reads from them.
        this.settings.put("prints", new Hashtable());
        
        // check for saved preferences file
        File prefs = new File(this.prefsFile);
        
        // load saved preferences from the configuration file
        if(prefs.exists()) {
            Document xmlDoc = null;
            SAXBuilder sxBuilder = new SAXBuilder();
            
            // do not resolve external entities
            sxBuilder.setEntityResolver(new EntityResolver() {
                // Any external entity or DTD reference is read as empty input instead of being
                // loaded.
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            
            // A missing or unparsable file leaves xmlDoc null and the defaults in place.
            try {
                xmlDoc = sxBuilder.build(prefs);
            } catch(Exception e) {
                this.logger.log("INTERNAL: Unable to load preference!\nJAVA: " + e + "\n");
            }
            
            if(xmlDoc != null) {
                Element settingsTree = xmlDoc.getRootElement();
                
                // Each child overrides the table only when present, so a file without dmz or
                // internal leaves those keys absent and the Report command refuses to run.
                if(settingsTree.getChildText("top") != null)
                    this.settings.put("top", settingsTree.getChildText("top"));
                
                if(settingsTree.getChildText("dmz") != null)
                    this.settings.put("dmz", settingsTree.getChildText("dmz"));
                
                if(settingsTree.getChildText("internal") != null)
                    this.settings.put("internal", settingsTree.getChildText("internal"));
            }
        }
        
        this.frame = new JFrame("SA report series for ipfilter");
        // Closing the window ends the whole JVM, including any worker thread still running.
        this.frame.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });
        
        JPanel thePanel = new JPanel();
        thePanel.setPreferredSize(new Dimension(this.frameWidth, this.frameHeight));
        
        JLabel logo = new JLabel();
        logo.setPreferredSize(new Dimension(this.frameWidth - 10, 50));
        logo.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("com/miredor/ipfilter/resource/logo.png")));
        
        JToolBar toolBar = new JToolBar();
        toolBar.setPreferredSize(new Dimension(this.frameWidth - 10, 40));
        
        JButton importButton = new JButton();
        importButton.setBorderPainted(false);
        importButton.setFocusPainted(false);
        importButton.setToolTipText(this.messages.getString("UI001"));
        importButton.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("toolbarButtonGraphics/general/Import24.gif")));
        // Each button's action command selects a branch in actionPerformed; the strings must match
        // there exactly, including case.
        importButton.setActionCommand("Import");
        importButton.addActionListener(this);
        
        JButton reportButton = new JButton();
        reportButton.setBorderPainted(false);
        reportButton.setFocusPainted(false);
        reportButton.setToolTipText(this.messages.getString("UI002"));
        reportButton.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("toolbarButtonGraphics/general/New24.gif")));
        reportButton.setActionCommand("Report");
        reportButton.addActionListener(this);
        
        JButton save = new JButton();
        save.setBorderPainted(false);
        save.setFocusPainted(false);
        save.setToolTipText(this.messages.getString("UI058"));
        save.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("toolbarButtonGraphics/general/Save24.gif")));
        save.setActionCommand("Save");
        save.addActionListener(this);
        
        JButton delete = new JButton();
        delete.setBorderPainted(false);
        delete.setFocusPainted(false);
        delete.setToolTipText(this.messages.getString("UI055"));
        delete.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("toolbarButtonGraphics/general/Delete24.gif")));
        delete.setActionCommand("Delete");
        delete.addActionListener(this);
        
        JButton printButton = new JButton();
        printButton.setBorderPainted(false);
        printButton.setFocusPainted(false);
        printButton.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("toolbarButtonGraphics/general/Print24.gif")));
        printButton.setToolTipText(this.messages.getString("UI003"));
        printButton.setActionCommand("PRINT");
        printButton.addActionListener(this);
        
        JButton exportPdf = new JButton();
        exportPdf.setBorderPainted(false);
        exportPdf.setFocusPainted(false);
        exportPdf.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("com/miredor/ipfilter/resource/AcroRead.png")));
        exportPdf.setToolTipText(this.messages.getString("UI090"));
        exportPdf.setActionCommand("PDF");
        exportPdf.addActionListener(this);
        
        JButton preferencesButton = new JButton();
        preferencesButton.setBorderPainted(false);
        preferencesButton.setFocusPainted(false);
        preferencesButton.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("toolbarButtonGraphics/general/Preferences24.gif")));
        preferencesButton.setToolTipText(this.messages.getString("UI004"));
        preferencesButton.setActionCommand("Preference");
        preferencesButton.addActionListener(this);
        
        JButton about = new JButton();
        about.setBorderPainted(false);
        about.setFocusPainted(false);
        about.setIcon(new ImageIcon
        (getClass().getClassLoader().getResource
        ("toolbarButtonGraphics/general/About24.gif")));
        about.setToolTipText(this.messages.getString("UI005"));
        about.setActionCommand("ABOUT");
        about.addActionListener(this);
        
        toolBar.add(importButton);
        toolBar.add(reportButton);
        toolBar.add(save);
        toolBar.add(delete);
        toolBar.add(printButton);
        toolBar.add(exportPdf);
        toolBar.add(preferencesButton);
        toolBar.add(about);
        
        // Must run before the split pane is built, because it creates navPanel and reportPanel.
        this.buildReportTree();
        
        JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
        this.navPanel,
        this.reportPanel );
        splitPanel.setPreferredSize(new Dimension(this.frameWidth - 20, this.frameHeight - 130));
        
        thePanel.add(logo);
        thePanel.add(toolBar);
        thePanel.add(splitPanel);
        
        this.frame.getContentPane().add(thePanel);
        this.frame.setSize(this.frameWidth + 10, this.frameHeight + 10);
        this.frame.setResizable(false);
        
        this.frame.setVisible(true);
        
        // save reference for the frame
        this.settings.put("root", this.frame);
        
    }
    
    public static void main(String args[]) {
        new GUI();
    }
    
    /**
     * Dispatches with separate if checks on the command string; each toolbar command matches
     * exactly one branch.
     */
    public void actionPerformed(ActionEvent evt) {
        if(evt.getActionCommand().equals("Import")) {
            JFileChooser importWizard = new JFileChooser();
            JDialog waitDialog = new JDialog(this.frame, true);
            
            int retVal = importWizard.showOpenDialog(this.frame);
            
            if(retVal == JFileChooser.APPROVE_OPTION) {
                LogImporter importer = new LogImporter(waitDialog, importWizard.getSelectedFile());
                // Started before the modal dialog is shown, since showing it blocks this handler;
                // the importer is handed the same dialog.
                importer.start();
                
                JPanel status = new JPanel();
                status.setPreferredSize(new Dimension(300, 150));
                
                JLabel infoLabel = new JLabel(this.messages.getString("UI006"));
                infoLabel.setPreferredSize(new Dimension(260, 60));
                infoLabel.setHorizontalAlignment(JLabel.CENTER);
                
                // Replaced on every import or purge, so it refers to the most recently created
                // wait dialog.
                this.statusLabel = new JLabel(this.messages.getString("UI007"));
                this.statusLabel.setPreferredSize(new Dimension(260, 50));
                this.statusLabel.setHorizontalAlignment(JLabel.CENTER);
                
                JProgressBar pBar = new JProgressBar();
                pBar.setPreferredSize(new Dimension(260, 30));
                pBar.setIndeterminate(true);
                
                status.add(infoLabel);
                status.add(this.statusLabel);
                status.add(pBar);
                
                waitDialog.getContentPane().add(status);
                waitDialog.setSize(300, 200);
                waitDialog.setVisible(true);
            }
        }
        
        if(evt.getActionCommand().equals("Save")) {
            Document xmlDoc = new Document();
            Element settingsTree = new Element("preference");
            
            Element topElement = new Element("top");
            // Writes top, dmz and internal under a "preference" root, the same child names the
            // constructor reads back.
            topElement.setText((String)this.settings.get("top"));
            
            Element dmzElement = new Element("dmz");
            dmzElement.setText((String)this.settings.get("dmz"));
            
            Element internalElement = new Element("internal");
            internalElement.setText((String)this.settings.get("internal"));
            
            settingsTree.addContent(topElement);
            settingsTree.addContent(dmzElement);
            settingsTree.addContent(internalElement);
            
            xmlDoc.setRootElement(settingsTree);
            
            // write out the configfile
            XMLOutputter xmlOUT = new XMLOutputter();
            try {
                // Any failure while writing is logged, not shown to the user.
                FileWriter prefsWriter = new FileWriter(this.prefsFile);
                xmlOUT.output(xmlDoc, prefsWriter);
                prefsWriter.close();
            } catch(Exception e) {
                this.logger.log("INTERNAL: Unable to save preference!\nJAVA: " + e + "\n");
            }
        }
        
        if(evt.getActionCommand().equals("Report")) {
            // check if both DMZ and Internal filters are set
            if(this.settings.containsKey("dmz") && this.settings.containsKey("internal")) {
                DateRangeDialog dialog = new DateRangeDialog(this.frame, this.messages);
                
                // A null date from the dialog shows an error instead of starting the report.
                if(dialog.getStartDate() != null && dialog.getEndDate() != null) {
                    // Day bounds are widened to whole days, the same convention the purge thread
                    // uses.
                    this.settings.put("start", dialog.getStartDate() + " 00:00:00");
                    this.settings.put("stop", dialog.getEndDate() + " 23:59:59");
                    
                    // The worker gets the whole settings table, including the start and stop
                    // values just stored.
                    ReportThread reportThread = new ReportThread(this.settings);
                    reportThread.start();
                } else {
                    JOptionPane.showMessageDialog(
                    this.frame,
                    this.messages.getString("UI063"),
                    this.messages.getString("UI064"),
                    JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // warn the user to the missing values
                JOptionPane.showMessageDialog(
                this.frame,
                this.messages.getString("UI049"),
                this.messages.getString("UI048"),
                JOptionPane.ERROR_MESSAGE);
            }
        }
        
        if(evt.getActionCommand().equals("Delete")) {
            DateRangeDialog dialog = new DateRangeDialog(this.frame, this.messages);
            
            if(dialog.getStartDate() != null && dialog.getEndDate() != null) {
                JDialog waitDialog = new JDialog(this.frame, this.messages.getString("UI055"), true);
                
                DatabasePurgeThread purgeThread = new DatabasePurgeThread(
                waitDialog,
                dialog.getStartDate(),
                dialog.getEndDate());
                // Started before the modal wait dialog is shown; the thread hides and disposes it
                // when the purge ends, which lets this handler return.
                purgeThread.start();
                
                JPanel status = new JPanel();
                status.setPreferredSize(new Dimension(300, 150));
                
                this.statusLabel = new JLabel(this.messages.getString("UI056"));
                this.statusLabel.setPreferredSize(new Dimension(260, 50));
                this.statusLabel.setHorizontalAlignment(JLabel.CENTER);
                
                JProgressBar pBar = new JProgressBar();
                pBar.setPreferredSize(new Dimension(260, 30));
                pBar.setIndeterminate(true);
                
                status.add(this.statusLabel);
                status.add(pBar);
                
                waitDialog.getContentPane().add(status);
                waitDialog.setSize(300, 200);
                waitDialog.setVisible(true);
            } else {
                JOptionPane.showMessageDialog(
                this.frame,
                this.messages.getString("UI063"),
                this.messages.getString("UI064"),
                JOptionPane.ERROR_MESSAGE);
            }
        }
        
        if(evt.getActionCommand().equals("Preference")) {
            new SettingsDialog(this.frame, this.settings);
        }
        
        if(evt.getActionCommand().equals("PDF")) {
            // check if there is an active report to export to pdf
            try {
                // get the user object of the node
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)this.reportTree.getLastSelectedPathComponent();
                
                // With no node selected, getUserObject throws a NullPointerException that is
                // caught below and logged; a title with no entry in the "pdf" map does nothing.
                Hashtable pdfPanels = (Hashtable)this.settings.get("pdf");
                
                if(pdfPanels.containsKey(selectedNode.getUserObject())) {
                    // Export failures from PdfExporter reach the same catch and are logged.
                    PdfExporter.printToPdf((String)selectedNode.getUserObject(), (JPanel)pdfPanels.get(selectedNode.getUserObject()));
                }
            } catch(Exception e) {
                this.logger.log("INTERNAL: Error while starting print thread!\nJAVA: " + e + "\n");
            }
        }
        
        if(evt.getActionCommand().equals("PRINT")) {
            try {
                // get the user object of the node
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)this.reportTree.getLastSelectedPathComponent();
                
                // check if we have a print target
                Hashtable printPanels = (Hashtable)this.settings.get("prints");
                
                // Printing runs on its own thread, so the print dialog and job happen outside this
                // handler.
                if(printPanels.containsKey(selectedNode.getUserObject())) {
                    ComponentPrinter printingThread;
                    printingThread = new ComponentPrinter((JComponent)printPanels.get(selectedNode.getUserObject()));
                    printingThread.start();
                }
                
            } catch(Exception e) {
                this.logger.log("INTERNAL: Error while starting print thread!\nJAVA: " + e + "\n");
            }
        }
        
        // HTML lets the label centre the bundle text followed by the licensee field.
        if(evt.getActionCommand().equals("ABOUT")) {
            JOptionPane.showMessageDialog(
            this.frame,
            "<html><center>" +
            this.messages.getString("UI008") +
            LicenseChecker.getLicenseField("licensee") +
            "<br><br>" +
            "</center></html>");
        }
    }
    
    /**
     * Shows only the panel whose title equals the selected node's text and hides the rest; the
     * root node matches no title unless one is named "ipfilter", so selecting it hides them all,
     * and a null selection changes nothing.
     */
    public void valueChanged(TreeSelectionEvent evt) {
        JPanel panel;
        
        // get a reference to the hashtable of panels
        Hashtable reportPanels = (Hashtable)this.settings.get("reports");
        
        // map them to the tree
        // get the selected item
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)this.reportTree.getLastSelectedPathComponent();
        
        if(selectedNode != null) {
            Enumeration panelKeys = reportPanels.keys();
            while(panelKeys.hasMoreElements()) {
                String title = (String)panelKeys.nextElement();
                panel = (JPanel)reportPanels.get(title);
                panel.setVisible(title.equals(selectedNode.getUserObject()));
            }
        }
    }
    
    /**
     * Creates one empty panel per report title, stores them in settings under "reports" keyed by
     * title, and lists the titles as children of the tree root.
     */
    public final void buildReportTree() {
        // local hashtable
        Hashtable reportPanels = new Hashtable();
        this.settings.put("reports", reportPanels);
        
        // navigation tree
        this.navPanel = new JPanel();
        this.navPanel.setPreferredSize(new Dimension(210, this.frameHeight - 140));
        
        // build a tree for the reports
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("ipfilter");
        
        // add reports to the tree
        String[] reportTitles = new String[] {
            this.messages.getString("UI009"),
            this.messages.getString("UI035"),
            this.messages.getString("UI080"),
            this.messages.getString("UI081"),
            this.messages.getString("UI082"),
            this.messages.getString("UI083"),
            this.messages.getString("UI084"),
            this.messages.getString("UI085"),
            this.messages.getString("UI086"),
            this.messages.getString("UI087"),
            this.messages.getString("UI088")
        };
        JPanel panel;
        // Keys are the localized titles, so two equal titles would share one map entry while still
        // adding two tree nodes.
        for(int i = 0; i < reportTitles.length; i++) {
            panel = new JPanel();
            reportPanels.put(reportTitles[i], panel);
            top.add(new DefaultMutableTreeNode(reportTitles[i]));
        }
        
        // add the tree
        this.reportTree = new JTree(top);
        this.reportTree.addTreeSelectionListener(this);
        this.reportTree.validate();
        JScrollPane scrollTree = new JScrollPane(this.reportTree);
        scrollTree.setPreferredSize(new Dimension(200, this.frameHeight - 145));
        
        this.navPanel.add(scrollTree);
        
        // add panel for reports
        this.reportPanel = new JPanel();
        this.reportPanel.setPreferredSize(new Dimension(this.frameWidth - 250, this.frameHeight - 140));
        
        // add all the panels
        Enumeration panelKeys = reportPanels.keys();
        // Hashtable enumeration order is arbitrary, so panels are added in no fixed order; since
        // valueChanged makes at most one visible, the order doesn't show.
        while(panelKeys.hasMoreElements()) {
            String title = (String)panelKeys.nextElement();
            panel = (JPanel)reportPanels.get(title);
            panel.setPreferredSize(new Dimension(this.frameWidth - 260, this.frameHeight - 145));
            // All panels start hidden until a tree node is selected.
            panel.setVisible(false);
            this.reportPanel.add(panel);
        }
    }
}
