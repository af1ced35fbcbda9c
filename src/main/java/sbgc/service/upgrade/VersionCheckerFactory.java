/*
 * Creates a new VersionCheckerImpl on each call, attaches one listener and starts a check. If
 * asked, it waits for the check, then turns a recorded error into an exception.
 */
package sbgc.service.upgrade;

import org.apache.log4j.Logger;

import sbgc.utils.Log;

public class VersionCheckerFactory {
    private static final Log logger = new Log(Logger.getLogger(VersionCheckerFactory.class.getName()));

    public static IVersionChecker getVersionChecker() {
        return new VersionCheckerImpl();
    }

    public static boolean check(IVersionCheckerListener listener, boolean wait) throws Exception {
        IVersionChecker vc = getVersionChecker();
        vc.addListener(listener);
        boolean result = vc.check();

        if (wait) {
            logger.trace("Waiting...");
            vc.await();
        }

        // Without waiting, only an error already recorded when check returns is thrown. The
        // returned flag is check's own result.
        if (vc.hasError()) {
            logger.trace("There were errors while checking!");
            throw new Exception(vc.getError());
        }

        return result;
    }

    public static boolean checkAndWait(IVersionCheckerListener listener) throws Exception {
        return check(listener, true);
    }

    public static boolean check(IVersionCheckerListener listener) throws Exception {
        return check(listener, false);
    }
}
