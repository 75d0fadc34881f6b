/*
 * Ends one browser session through SessionManager and reports ok. The session id is passed to the
 * inherited constructor instead of being assigned here.
 */
package torrotro.libraries.selenium.events;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class QuitSession extends SeleniumEvent {

    private static final long serialVersionUID = 237637231263549554L;

    @SuppressWarnings("unused")
    private QuitSession() {
        super("");
    }

    public QuitSession(String session) {
        super("QuitSession [id=" + session + "]", session, false);
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        SessionManager.quitSession(session);
        return ActuationSummary.ok();
    }

    @Override
    public String getSession() {
        return session;
    }
}
