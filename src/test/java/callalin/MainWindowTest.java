/*
 * Starts the real program through AppFixture and checks its main window, a connect to a port that
 * does not exist, and DialogAutoPID. For the dialog, each way of closing it yields its own result
 * code. Every widget read or click goes through AppFixture so it runs on the Swing thread.
 */
package callalin;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

import org.junit.Test;

/**
 * The window's start, a failed connect and the auto PID dialog, through the running program.
 */
public class MainWindowTest {

    @Test
    public void startShowsWindowWithTextsAndNamedPort() throws Exception {
        CallaLinView view = AppFixture.start();
        assertEquals("Connect", ((JButton) AppFixture.find("jButtonConnect")).getText());
        assertTrue(AppFixture.onEdt(() -> view.getFrame().getTitle().length() > 0));
        JComboBox ports = AppFixture.find("jComboBoxPort");
        boolean listed = AppFixture.onEdt(() -> {
            for (int i = 0; i < ports.getItemCount(); i++)
                if (AppFixture.PORT.equals(ports.getItemAt(i))) return true;
            return false;
        });
        assertTrue("the -D named pty is listed", listed);
    }

    @Test
    public void connectToMissingPortShowsErrorAndStaysDisconnected() throws Exception {
        CallaLinView view = AppFixture.start();
        JComboBox ports = AppFixture.find("jComboBoxPort");
        JButton connect = AppFixture.find("jButtonConnect");
        // Typing the port and clicking run in one Swing task, so the click is sure to use the
        // typed name.
        AppFixture.click(() -> {
            ports.getEditor().setItem("/tmp/ttyNOSUCH9");
            connect.doClick();
        });
        // The message is compared with the resource text filled in with the port name, then
        // checked for the name itself.
        String message = AppFixture.takeMessageDialog();
        assertEquals(CallaLinApp.getResourceMap().getString("error.cant_open_port", "/tmp/ttyNOSUCH9"), message);
        assertTrue(message.contains("/tmp/ttyNOSUCH9"));
        assertFalse(view.isSerialCommunicationActive());
        assertTrue(AppFixture.onEdt(() -> connect.isEnabled()));
    }

    /**
     * Looks only at direct children of the container and returns null when no child has the name.
     */
    private static AbstractButton button(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) return (AbstractButton) child;
        }
        return null;
    }

    private static int close(DialogAutoPID dialog, String how) throws Exception {
        // setVisible runs through click, which does not wait, so the test thread stays free to
        // close the dialog even if showing it blocks.
        AppFixture.click(() -> dialog.setVisible(true));
        AppFixture.waitFor(() -> dialog.isShowing(), 5000);
        AppFixture.click(() -> {
            if (how == null) {
                // A null how closes with the Escape key's root pane action, as a key press would.
                dialog.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
                        .actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, ""));
            } else {
                button(dialog.getContentPane(), how).doClick();
            }
        });
        AppFixture.waitFor(() -> !dialog.isShowing(), 5000);
        return dialog.getResult();
    }

    @Test
    public void autoPIDDialogShowsTextsAndEachButtonCloses() throws Exception {
        AppFixture.start();
        DialogAutoPID dialog = AppFixture.onEdt(() -> new DialogAutoPID(new javax.swing.JFrame(), true));
        assertEquals(CallaLinApp.getResourceMap(DialogAutoPID.class).getString("Form.title"), dialog.getTitle());
        assertNotNull(dialog.getTitle());
        assertEquals(CallaLinApp.getResourceMap(DialogAutoPID.class).getString("jButtonStart.text"),
                button(dialog.getContentPane(), "jButtonStart").getText());
        assertEquals(DialogAutoPID.RES_START, close(dialog, "jButtonStart"));
        assertEquals(DialogAutoPID.RES_STOP, close(dialog, "jButtonStop"));
        assertEquals(DialogAutoPID.RES_CANCEL, close(dialog, "jButtonCancel"));
        // Start is pressed first so the result is RES_START; Escape must then replace it with
        // RES_CANCEL rather than keep the earlier result.
        close(dialog, "jButtonStart");
        assertEquals(DialogAutoPID.RES_CANCEL, close(dialog, null));
    }
}
