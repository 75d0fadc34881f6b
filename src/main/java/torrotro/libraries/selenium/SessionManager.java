/*
 * Keeps a process-wide static map from session name to RemoteWebDriver that all Selenium events
 * share. Drivers are registered with setDriver, looked up with getDriver, and quit and
 * unregistered by closeSession, quitSession or closeAll. Looking up or closing a session name that
 * is not registered throws a RuntimeException.
 */
package torrotro.libraries.selenium;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.Main;

public class SessionManager {
    /**
     * ConcurrentHashMap, so events on different threads can register and look up drivers without
     * external locking.
     */
    private static final Map<String, RemoteWebDriver> DRIVERS = new ConcurrentHashMap<>();

    public static boolean checkIfDriverExists(String session) {
        return DRIVERS.containsKey(session);
    }

    /**
     * Checks for null instead of calling containsKey, so the lookup and the check are a single map
     * read.
     */
    public static RemoteWebDriver getDriver(String session) {
        RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
        if (remoteWebDriver == null) {
            throw new RuntimeException(String.format("Session %s does not exist", session));
        }
        return remoteWebDriver;
    }

    public static void closeSession(String session) {
        RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
        if (remoteWebDriver == null) {
            throw new RuntimeException(String.format("Cannot close session %s since it does not exist", session));
        }
        // The driver is quit before it is removed. If quit throws, the entry stays registered.
        remoteWebDriver.quit();
        DRIVERS.remove(session);
    }

  /**
   * Does the same as closeSession; only the error message differs.
   */
  public static void quitSession(String session) {
    RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
    if (remoteWebDriver == null) {
      throw new RuntimeException(String.format("Cannot quit session %s since it does not exist", session));
    }
    remoteWebDriver.quit();
    DRIVERS.remove(session);
  }

    /**
     * Iterates a snapshot because closeSession removes entries while the loop runs. A quit that
     * throws, e.g. of a session that already died, does not stop the others.
     */
    public static void closeAll() {
        Map<String, RemoteWebDriver> copyDrivers = new HashMap<>(DRIVERS);
        for (String key : copyDrivers.keySet()) {
            try {
                closeSession(key);
            } catch (WebDriverException e) {
                Main.log.warn(String.format("Cannot close session %s: %s", key, e.getRawMessage()));
            }
        }

        // Also drops entries whose quit threw, because closeSession removes an entry only after a
        // successful quit.
        DRIVERS.clear();
    }

    /**
     * A second call with the same session name replaces the earlier driver without quitting it.
     */
    public static void setDriver(String session, RemoteWebDriver driver) {
        DRIVERS.put(session, driver);
    }
}
