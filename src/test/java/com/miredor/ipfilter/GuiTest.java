/*
 * Checks the main window built by GUI: its logo, toolbar and report tree, the preference dialog,
 * saving and reloading preferences, the refusals of Report and Delete, and the About box. Each
 * test gets a fresh GUI under the static licence mock and with no ipfilter.xml. Dialogs opened
 * through GUI.actionPerformed are answered by helper threads armed before each press. Results are
 * read from the GUI's shared settings table, which holds the preferences and the report panels
 * keyed by translated title.
 */
package com.miredor.ipfilter;

import static com.miredor.ipfilter.TestSupport.BUNDLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import com.toedter.calendar.JDateChooser;

/** Issue 3: the main window, preferences, the Report and Delete guards and the About box. */
class GuiTest {

    /**
     * Resource keys of the eleven report titles in tree order. The tests translate them through
     * BUNDLE to match the tree nodes and the keys of the reports table.
     */
    static final String[] TITLES = {"UI009", "UI035", "UI080", "UI081", "UI082", "UI083", "UI084", "UI085", "UI086", "UI087", "UI088"};

    MockedStatic<LicenseChecker> licence;
    GUI gui;

    @BeforeEach
    void start() throws Exception {
        TestSupport.prepare();
        // prepare runs only once per test run, so the saved preferences are removed here to let
        // each test start from defaults.
        Files.deleteIfExists(Paths.get("ipfilter.xml"));
        licence = TestSupport.licensed();
    }

    @AfterEach
    void stop() {
        // gui is null when a test failed before building one, since JUnit gives each test a new
        // instance.
        if (gui != null) gui.frame.dispose();
        licence.close();
    }

    void press(String command) {
        gui.actionPerformed(new ActionEvent(this, 0, command));
    }

    @Test
    void startShowsLogoToolbarAndReportTree() {
        gui = new GUI();

        assertTrue(gui.frame.isShowing());
        // The logo is found as the label whose icon is 990 pixels wide.
        assertTrue(TestSupport.findAll(gui.frame.getContentPane(), JLabel.class).stream()
                .anyMatch(label -> label.getIcon() != null && label.getIcon().getIconWidth() == 990));
        List<String> tips = new ArrayList<>();
        for (JButton button : TestSupport.findAll(TestSupport.find(gui.frame.getContentPane(), JToolBar.class), JButton.class)) {
            // Each toolbar icon must be a loaded ImageIcon with a positive width, and the tooltips
            // must come in the order listed below.
            assertEquals(ImageIcon.class, button.getIcon().getClass());
            assertTrue(button.getIcon().getIconWidth() > 0);
            tips.add(button.getToolTipText());
        }
        assertEquals(List.of(BUNDLE.getString("UI001"), BUNDLE.getString("UI002"), BUNDLE.getString("UI058"),
                BUNDLE.getString("UI055"), BUNDLE.getString("UI003"), BUNDLE.getString("UI090"),
                BUNDLE.getString("UI004"), BUNDLE.getString("UI005")), tips);

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) gui.reportTree.getModel().getRoot();
        assertEquals("ipfilter", root.getUserObject());
        assertEquals(TITLES.length, root.getChildCount());
        // Each tree child must have a panel in the reports table under the same translated title.
        Hashtable panels = (Hashtable) gui.settings.get("reports");
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(BUNDLE.getString(TITLES[i]), ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject());
        }
        assertEquals(TITLES.length, panels.size());

        // Selecting child 6, whose key is UI084, must leave its panel as the only visible one.
        gui.reportTree.setSelectionPath(new TreePath(new Object[] {root, root.getChildAt(6)}));
        for (String key : TITLES) {
            assertEquals(key.equals("UI084"), ((JPanel) panels.get(BUNDLE.getString(key))).isVisible(), key);
        }
    }

    @Test
    void preferencesSubmitStoresTheValuesAndClosingChangesNothing() throws Exception {
        gui = new GUI();
        Future<String> submitted = TestSupport.answer(JTextField.class, dialog -> {
            List<JTextField> fields = TestSupport.findAll(dialog, JTextField.class);
            String shown = fields.get(0).getText() + " " + fields.get(1).getText() + " " + fields.get(2).getText();
            fields.get(0).setText("5");
            fields.get(1).setText("172.16.5.0/24");
            fields.get(2).setText("192.168.1.0/24");
            TestSupport.button(dialog, BUNDLE.getString("UI075")).doClick();
            return shown;
        });
        press("Preference");
        assertEquals("20 0.0.0.0/0 0.0.0.0/0", submitted.get(1, TimeUnit.MINUTES));
        assertEquals("5", gui.settings.get("top"));
        assertEquals("172.16.5.0/24", gui.settings.get("dmz"));
        assertEquals("192.168.1.0/24", gui.settings.get("internal"));

        Future<String> notNumber = TestSupport.answer(JTextField.class, dialog -> {
            // A top that is not a number is refused, and the stored value stays 5.
            TestSupport.findAll(dialog, JTextField.class).get(0).setText("ten");
            TestSupport.button(dialog, BUNDLE.getString("UI075")).doClick();
            return "";
        });
        press("Preference");
        notNumber.get(1, TimeUnit.MINUTES);
        assertEquals("5", gui.settings.get("top"));

        Future<String> closed = TestSupport.answer(JTextField.class, dialog -> {
            TestSupport.findAll(dialog, JTextField.class).forEach(field -> field.setText("9"));
            // Closing the window instead of submitting must discard all three edits.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            return "";
        });
        press("Preference");
        closed.get(1, TimeUnit.MINUTES);
        assertEquals("5", gui.settings.get("top"));
        assertEquals("172.16.5.0/24", gui.settings.get("dmz"));
        assertEquals("192.168.1.0/24", gui.settings.get("internal"));
    }

    @Test
    void savedPreferencesAreReadAtTheNextStartAndABrokenFileIsLogged() throws Exception {
        gui = new GUI();
        gui.settings.put("top", "7");
        gui.settings.put("dmz", "172.16.5.0/24");
        gui.settings.put("internal", "192.168.1.0/24");
        // Save writes ipfilter.xml into the working folder. The frame is disposed before a second
        // GUI reads that file back.
        press("Save");
        gui.frame.dispose();
        String saved = new String(Files.readAllBytes(Paths.get("ipfilter.xml")));
        assertTrue(saved.contains("<preference><top>7</top><dmz>172.16.5.0/24</dmz><internal>192.168.1.0/24</internal></preference>"), saved);

        gui = new GUI();
        assertEquals("7", gui.settings.get("top"));
        assertEquals("172.16.5.0/24", gui.settings.get("dmz"));
        assertEquals("192.168.1.0/24", gui.settings.get("internal"));
        gui.frame.dispose();

        // A truncated file fails to parse: top falls back to 20, no dmz key is set, and the
        // failure is logged to ipfilter.log.
        Files.write(Paths.get("ipfilter.xml"), "<preference><top>7</top>".getBytes());
        gui = new GUI();
        assertEquals("20", gui.settings.get("top"));
        assertFalse(gui.settings.containsKey("dmz"));
        assertTrue(new String(Files.readAllBytes(Paths.get("ipfilter.log"))).contains("INTERNAL: Unable to load preference!"));
    }

    @Test
    void reportAndDeleteRefuseWithoutNetworksOrDates() throws Exception {
        gui = new GUI();
        // With only dmz set, Report is refused with UI048 and UI049.
        gui.settings.put("dmz", "172.16.5.0/24");
        Future<String> message = TestSupport.closeMessage();
        press("Report");
        assertEquals(BUNDLE.getString("UI048") + "|" + BUNDLE.getString("UI049"), message.get(1, TimeUnit.MINUTES));

        gui.settings.put("internal", "192.168.1.0/24");
        for (String command : List.of("Report", "Delete")) {
            Future<String> dates = TestSupport.answer(JDateChooser.class, dialog -> {
                // Closing the date dialog without dates ends Report and Delete alike with UI064
                // and UI063, and puts no start into settings.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                return "";
            });
            message = TestSupport.closeMessage();
            press(command);
            dates.get(1, TimeUnit.MINUTES);
            assertEquals(BUNDLE.getString("UI064") + "|" + BUNDLE.getString("UI063"), message.get(1, TimeUnit.MINUTES));
        }
        assertFalse(gui.settings.containsKey("start"));
    }

    @Test
    void aboutShowsTheLicenseeOfTheUserCertificate() throws Exception {
        gui = new GUI();
        Future<String> message = TestSupport.closeMessage();
        press("ABOUT");
        // prepare made user.cer with subject CN=SA-IPFILTER-FULL: followed by LICENSEE. About
        // shows only the name after that prefix, right after label UI008.
        assertTrue(message.get(1, TimeUnit.MINUTES).contains(BUNDLE.getString("UI008") + TestSupport.LICENSEE + "<br>"));
    }
}
