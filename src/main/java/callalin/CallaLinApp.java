package callalin;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Settings;

/**
 * The main class of the application.
 */
public class CallaLinApp extends SingleFrameApplication {

    /**
     * Version of this program: 2439 is 2.43, matching firmware 24xx.
     */
    public static final VersionImpl version = new VersionImpl(2439);

    /**
     * True when the program is started with the argument "debug".
     */
    public static boolean debugMode = false;

    /**
     * Set in startup and null until then.
     */
    public static CallaLinView mainView = null;

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        // Settings must be loaded before the view is built, because the view's constructor reads
        // the last used port from them.
        Settings.load();
        mainView = new CallaLinView(this);
        show(mainView);
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Windows shown in our application come fully initialized from the GUI
     * builder, so this additional configuration is not needed.
     */
    @Override
    protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of CallaLinApp
     */
    public static CallaLinApp getApplication() {
        return Application.getInstance(CallaLinApp.class);
    }

    public static ResourceMap getResourceMap() {
        return getApplication().getContext().getResourceMap();
    }

    public static ResourceMap getResourceMap(Class<?> c) {
        return getApplication().getContext().getResourceMap(c);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // Any argument equal to "debug" turns the flag on. It is set before launch, so startup and
        // everything after it see it.
        for (String arg : args) {
            if ("debug".equals(arg)) debugMode = true;
        }
        launch(CallaLinApp.class, args);
    }
}
