package torrotro.testbooks;

import java.nio.file.Path;
import java.util.List;

import torrotro.bprogram.TestPlan;
import torrotro.bprogram.Trace;
import torrotro.configs.RunOptions;

/**
 * Writes a test book: started once, given each scenario, then ended.
 */
public interface TestBookCreator {

    /**
     * @param outFile the book's path without its file extension
     */
    void startBook(TestPlan plan, Path outFile, RunOptions options);

    void processSingleScenario(TestBookScenario scenario, Trace trace, RunOptions options);

    void endBook(List<TestBookScenario> scenarios, TestPlan plan, RunOptions options);

    Path getTestBookPath();
}
