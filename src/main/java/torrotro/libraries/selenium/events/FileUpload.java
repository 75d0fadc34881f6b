/*
 * Uploads files by typing their paths into a file input located by the selectors. Each configured
 * path is first resolved for runtime values and then adjusted to the project directory. It is then
 * made absolute, and all paths are joined with newlines into one sendKeys call. The public
 * constructor rejects an empty file list, so a normally built event always sends at least one
 * path.
 */
package torrotro.libraries.selenium.events;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

/**
 * Uploads files by sending their absolute paths to a file input element on session.
 */
public class FileUpload extends SeleniumEvent {
    private static final long serialVersionUID = -7893195648904779779L;

    /**
     * Raw, unresolved paths; runtime values and the project location are applied only in execute.
     */
    private final String[] files;

    private FileUpload() {
        super("");
        // An empty array here means reduce finds nothing, so execute sends no keys and still
        // reports ok.
        this.files = new String[0];
    }

    public String[] getFiles() {
        return files;
    }

  public FileUpload(String session, List<String> selectors, String... files) {
        super("FileUpload [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " filePath=" + Arrays.toString(files) + "]");
        this.session = session;
        this.selectors = selectors;
        // Checked after the name is built, so the exception is thrown before any field except
        // session and selectors is set.
        if (files.length == 0) {
          throw new IllegalArgumentException("No files to upload");
        }
        this.files = files;
    }

    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // For example, two files become two absolute paths joined by a newline, and that one
        // string goes to the input in a single sendKeys call.
        Arrays.stream(files)
                .map(path -> RuntimeValuesManager.getCurrent().evaluateRtvToString(path))
                .map(path -> runOptions.adjustPathToProject(Paths.get(path)).toAbsolutePath().toString())
                .reduce((a,b)-> a + '\n' + b)
                .ifPresent(fileString -> getElement(driver, selectors).sendKeys(fileString));
        return ActuationSummary.ok();
    }
}
