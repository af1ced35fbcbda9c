package callalin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the real program once per test JVM, with a socat pty pair standing in for the cable
 * (/tmp/ttyGIMBAL0 for the program, /tmp/ttySIM0 for the board side), and finds its controls by
 * their form names.
 */
public class AppFixture {

    public static final String PORT = "/tmp/ttyGIMBAL0";
    public static final String BOARD_PORT = "/tmp/ttySIM0";
    /**
     * A relative path, taken from the working directory unless -Dstubs.dir is given.
     */
    public static final String STUBS = System.getProperty("stubs.dir", "stubs");

    private static Process socat = null;
    private static Process board = null;
    private static Process updateServer = null;
    public static final int UPDATE_SERVER_PORT = 18443;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Synchronized and keyed on mainView, so the program starts once and later calls get the same
     * view.
     */
    public static synchronized CallaLinView start() throws Exception {
        if (CallaLinApp.mainView == null) {
            startCable();
            CallaLinApp.main(new String[0]);
            // The condition runs on the Swing thread through waitFor.
            waitFor(() -> CallaLinApp.mainView != null && CallaLinApp.mainView.getFrame().isShowing(), 20000);
        }
        return CallaLinApp.mainView;
    }

    private static void startCable() throws Exception {
        // Old links are removed first, so the wait below only passes once the new socat has made
        // both ends.
        new File(PORT).delete();
        new File(BOARD_PORT).delete();
        // raw with echo=0 passes bytes through unchanged, and nothing is echoed back to the
        // sender.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + BOARD_PORT)
                .inheritIO().start();
        // The hook reads board and updateServer at exit, so it stops whichever processes are
        // running then.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            socat.destroy();
            if (board != null) board.destroy();
            if (updateServer != null) updateServer.destroy();
        }));
        waitFor(() -> new File(PORT).exists() && new File(BOARD_PORT).exists(), 5000);
    }

    /** Starts the board stand-in on the board end of the cable, with its options (e.g. --usb). */
    public static synchronized void startBoard(String... options) throws Exception {
        stopBoard();
        // Runs the stub source file directly with the test JVM's own java launcher.
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", STUBS + "/BoardSimulator.java", BOARD_PORT));
        cmd.addAll(java.util.Arrays.asList(options));
        board = new ProcessBuilder(cmd).inheritIO().start();
    }

    public static synchronized void stopBoard() throws Exception {
        if (board != null) {
            board.destroy();
            // Waiting for the old process to end frees the board end before a new one opens it.
            board.waitFor();
            board = null;
        }
    }

    /** Puts the flash tool stand-ins where the program runs them: bin/ of its working directory. */
    public static void installFlashTools() throws Exception {
        File bin = new File("bin");
        bin.mkdirs();
        // A missing stubs/bin directory makes listFiles return null, which throws here.
        for (File tool : new File(STUBS, "bin").listFiles()) {
            File copy = new File(bin, tool.getName());
            java.nio.file.Files.copy(tool.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Files.copy without COPY_ATTRIBUTES need not keep the execute permission, so it is
            // set here.
            copy.setExecutable(true);
        }
    }

    /** Starts the update server stand-in and points the program's settings at it. */
    public static synchronized void startUpdateServer() throws Exception {
        // A live server is reused; one that has died is started again.
        if (updateServer == null || !updateServer.isAlive()) {
            updateServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", STUBS + "/UpdateServer.java",
                    Integer.toString(UPDATE_SERVER_PORT)).inheritIO().start();
            waitFor(() -> {
                // The server counts as ready once a TCP connection succeeds. The socket is closed
                // straight away.
                try (java.net.Socket s = new java.net.Socket("localhost", UPDATE_SERVER_PORT)) {
                    return true;
                } catch (java.io.IOException notYet) {
                    return false;
                }
            }, 20000);
        }
        // The settings are written on every call, even when the server is reused, so changes made
        // by a test are undone.
        sbgc.utils.Settings.set(sbgc.utils.Settings.BGC_SERVER_HOST, "localhost");
        sbgc.utils.Settings.set(sbgc.utils.Settings.BGC_SERVER_PORT, Integer.toString(UPDATE_SERVER_PORT));
    }

    public static synchronized void stopUpdateServer() throws Exception {
        if (updateServer != null) {
            updateServer.destroy();
            // Waiting for the process to end frees the port for the next start.
            updateServer.waitFor();
            updateServer = null;
        }
    }

    /** Connects the window to the cable and waits until the board's params are loaded. */
    public static void connect() throws Exception {
        CallaLinView view = start();
        // When already connected this only waits for the params.
        if (!view.isConnected()) {
            onEdt(() -> { view.connect(PORT, false); return null; });
            waitFor(() -> view.isConnected(), 30000);
        }
        // Both conditions must hold: the params thread has ended, and the status shows the
        // params_loaded resource text.
        waitFor(() -> !sbgc.service.SerialCommandProcessor.isReadParamsThreadActive()
                && status().equals(CallaLinApp.getResourceMap().getString("status.params_loaded")), 30000);
    }

    /** Connects the window to a newly started board stand-in, with its options. */
    public static CallaLinView connectFreshBoard(String... options) throws Exception {
        CallaLinView view = start();
        disconnect();
        startBoard(options);
        connect();
        return view;
    }

    public static void disconnect() throws Exception {
        onEdt(() -> { CallaLinApp.mainView.disconnect(); return null; });
    }

    public static String status() throws Exception {
        return onEdt(() -> ((javax.swing.JLabel) find(CallaLinApp.mainView.getFrame(), "jLabelStatus")).getText());
    }

    /**
     * The condition is checked at least once, even with a timeout of 0, then every 50 ms. Throws
     * AssertionError when time runs out.
     */
    public static void waitFor(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!onEdt(() -> condition.holds())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            Thread.sleep(50);
        }
    }

    public static <T> T onEdt(Callable<T> call) throws Exception {
        // A task queued from the Swing thread would wait on itself for ever, so it runs directly
        // here.
        if (SwingUtilities.isEventDispatchThread()) return call.call();
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeLater(task);
        // Blocks until the Swing thread has run the call. Its exception comes back wrapped in an
        // ExecutionException.
        return task.get();
    }

    /** Runs an action on the Swing thread without waiting for it, as a click does. */
    public static void click(Runnable action) {
        // Not waiting matters when the action opens a modal dialog: the test can go on to answer
        // it.
        SwingUtilities.invokeLater(action);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(String name) throws Exception {
        // Returns null when nothing has the name. The wrong type only fails at the caller's
        // assignment.
        return (T) onEdt(() -> find(CallaLinApp.mainView.getFrame(), name));
    }

    private static Component find(Component c, String name) {
        // Depth first; the first match wins.
        if (name.equals(c.getName())) return c;
        // A JMenu keeps its items in its popup, not as children, so getMenuComponents is used for
        // menus.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            Component found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for a message dialog, returns its text and closes it with OK. */
    public static String takeMessageDialog() throws Exception {
        return answerDialog(JOptionPane.OK_OPTION);
    }

    /** Waits for an option pane dialog, returns its text and closes it with the given answer. */
    public static String answerDialog(Object answer) throws Exception {
        // A one-element array lets the lambda hand the found pane out.
        final JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only a showing JDialog whose first content component is a JOptionPane counts;
                // other windows are skipped.
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    return true;
                }
            }
            return false;
        }, 10000);
        return onEdt(() -> {
            String text = String.valueOf(pane[0].getMessage());
            // Setting the value closes a dialog made by JOptionPane.
            pane[0].setValue(answer);
            return text;
        });
    }
}
