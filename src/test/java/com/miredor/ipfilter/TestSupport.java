package com.miredor.ipfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Shared test helpers. The tests run in target/work (see the surefire settings in pom.xml), which
 * gets a fresh copy of db/ and a self-made user.cer once per test run.
 */
final class TestSupport {

    static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
            "com.miredor.ipfilter.resource.languageBundle", Locale.getDefault());

    static final String LICENSEE = "Test Licensee";

    private static final Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private static boolean prepared;

    private TestSupport() {
    }

    /** Copies the tracked schema into the working folder and makes a user certificate there. */
    static synchronized void prepare() throws Exception {
        if (prepared) return;
        if (!Paths.get("").toAbsolutePath().toString().contains(File.separator + "target" + File.separator)) {
            throw new IllegalStateException("tests run in target/work, never in the project folder");
        }
        Path db = Paths.get("db");
        if (Files.exists(db)) {
            try (var files = Files.walk(db)) {
                files.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(db);
        Files.copy(Paths.get(System.getProperty("basedir"), "db", "firewall.script"),
                db.resolve("firewall.script"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Paths.get("ipfilter.xml"));
        makeCertificate(new File("."), "user", "CN=SA-IPFILTER-FULL: " + LICENSEE);
        prepared = true;
    }

    /** Writes NAME.cer, a self-signed certificate with the given subject, in folder. */
    static void makeCertificate(File folder, String name, String subject) throws Exception {
        new File(folder, name + ".jks").delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(folder, keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", subject, "-validity", "30", "-keystore", name + ".jks", "-storepass", "changeit");
        run(folder, keytool, "-exportcert", "-alias", name, "-keystore", name + ".jks",
                "-storepass", "changeit", "-file", name + ".cer");
    }

    private static void run(File folder, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, process.waitFor());
    }

    /** The licence check made a no-op on this thread; every other LicenseChecker method stays real. */
    static MockedStatic<LicenseChecker> licensed() {
        return Mockito.mockStatic(LicenseChecker.class, invocation ->
                invocation.getMethod().getName().equals("verifyCertificates") ? null : invocation.callRealMethod());
    }

    /**
     * Waits on another thread for the next showing dialog that holds a component of the given
     * type, then runs the action on it on the event thread and completes with what it returns.
     */
    static Future<String> answer(Class<? extends Component> holding, Function<JDialog, String> action) {
        CompletableFuture<String> result = new CompletableFuture<>();
        Thread waiter = new Thread(() -> {
            try {
                long until = System.currentTimeMillis() + 60000;
                while (System.currentTimeMillis() < until) {
                    JDialog dialog = nextDialog(holding);
                    if (dialog != null) {
                        String[] value = new String[1];
                        SwingUtilities.invokeAndWait(() -> value[0] = action.apply(dialog));
                        result.complete(value[0]);
                        return;
                    }
                    Thread.sleep(50);
                }
                result.completeExceptionally(new AssertionError("no dialog holding " + holding.getSimpleName()));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        waiter.setDaemon(true);
        waiter.start();
        return result;
    }

    private static synchronized JDialog nextDialog(Class<? extends Component> holding) {
        // a modal dialog hidden before its thread waits in the modal loop would block that thread for good
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String stack = Arrays.toString(thread.getValue());
            if (stack.contains("java.awt.Dialog.show") && (thread.getKey().getState() != Thread.State.WAITING
                    || !stack.contains("java.awt.WaitDispatchSupport.enter"))) return null;
        }
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && !answered.contains(window)
                    && find((JDialog) window, holding) != null) {
                answered.add(window);
                return (JDialog) window;
            }
        }
        return null;
    }

    /** Answers the next message box with OK and completes with "title|message". */
    static Future<String> closeMessage() {
        return answer(JOptionPane.class, dialog -> {
            JOptionPane pane = find(dialog, JOptionPane.class);
            String text = dialog.getTitle() + "|" + pane.getMessage();
            pane.setValue(JOptionPane.OK_OPTION);
            return text;
        });
    }

    static JButton button(Container container, String text) {
        return findAll(container, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    static <T extends Component> T find(Container container, Class<T> type) {
        List<T> all = findAll(container, type);
        return all.isEmpty() ? null : all.get(0);
    }

    static <T extends Component> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(findAll((Container) child, type));
        }
        return found;
    }

    /** Runs a query on the program's database and returns its rows, each column as text. */
    static List<List<String>> rows(String sql) throws Exception {
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            List<List<String>> rows = new ArrayList<>();
            while (resultSet.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) row.add(resultSet.getString(i));
                rows.add(row);
            }
            return rows;
        }
    }

    static void clearTable() throws Exception {
        try (Connection connection = connect();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("delete from ipfilter");
        }
    }

    private static Connection connect() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        return DriverManager.getConnection("jdbc:hsqldb:file:db/firewall", "sa", "DB_PASSWORD");
    }

    /** Writes a log file in the working folder from the given lines. */
    static File log(String name, String... lines) throws Exception {
        File file = new File(name);
        Files.write(file.toPath(), List.of(lines));
        return file;
    }
}
