/*
 * Builds an .xls workbook with one sheet: a header row, then one row for each step of each
 * scenario, repeating the scenario's title and tags. startBook must run first, because it creates
 * the workbook and the sheet that the other calls write to. endBook writes the file and closes the
 * workbook.
 */
package torrotro.testbooks;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.Trace;
import torrotro.configs.RunOptions;

/**
 * Writes the test book as an .xls sheet for import into a test-management tool: a row a step.
 */
public class HPQCXlsTestBookCreator implements TestBookCreator {
    private static final String[] HEADERS = {"Test Name", "Description", "Step Name", "Step Description"};

    private Path testBookPath;
    private HSSFWorkbook workbook;
    private Sheet sheet;

    @Override
    public void startBook(TestPlan plan, Path outFile, RunOptions options) {
        // The suffix is added to the whole file name: book becomes book.xls, and book.txt becomes
        // book.txt.xls.
        testBookPath = outFile.resolveSibling(outFile.getFileName() + ".xls");
        workbook = new HSSFWorkbook();
        sheet = workbook.createSheet("Tests");
        addRow(HEADERS);
    }

    private void addRow(String... cells) {
        // Rows are only appended, in order from 0, so the count of rows is also the next free
        // index.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < cells.length; i++) {
            row.createCell(i).setCellValue(cells[i]);
        }
    }

    @Override
    public void processSingleScenario(TestBookScenario scenario, Trace trace, RunOptions options) {
        // A scenario with no steps adds no row.
        String description = String.join(", ", scenario.getTags());
        for (StepElement step : scenario.getElements()) {
            addRow(scenario.getTitle(), description, step.getTitle(), step.getText());
        }
    }

    @Override
    public void endBook(List<TestBookScenario> scenarios, TestPlan plan, RunOptions options) {
        try (OutputStream out = Files.newOutputStream(testBookPath)) {
            workbook.write(out);
            workbook.close();
        } catch (IOException e) {
            // On a write failure the error is logged and Main.halt is called with
            // ExitCode.IOError.
            Main.log.error("Cannot write the test book " + testBookPath).logError(e);
            Main.halt(ExitCode.IOError);
        }
    }

    @Override
    public Path getTestBookPath() {
        return testBookPath;
    }
}
