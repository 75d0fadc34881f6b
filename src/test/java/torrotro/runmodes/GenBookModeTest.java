/*
 * Runs the gen-book mode over a hand-written two-test ensemble and checks the HTML and XLS test
 * books it produces, as well as the messages for bad options. The setup writes ensemble.json
 * directly, so the results do not depend on sampling. The first trace ends normally at checkout.
 * The second adds a pen three times, which the example model's assertion forbids, so its entry in
 * the book ends with a violation.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.ProjectRun;

class GenBookModeTest {
    @TempDir
    Path temp;
    Path project;

    /**
     * A suite of two tests: one checks out a book, one puts three pens in the cart, which the model's
     * assertion forbids.
     */
    @BeforeEach
    void writeSuite() throws Exception {
        project = ProjectRun.copyProject(temp, "example");
        // createDirectories also succeeds when the folder already exists in the copied project.
        Path runSource = Files.createDirectories(project.resolve("products/run-source"));
        // This is the prefix shared by both traces. Its trailing comma lets the next event follow
        // it directly when the strings are concatenated.
        String login = "{\"name\":\"Login\",\"data\":{\"user\":\"alice\"}},"
                + "{\"name\":\"SetRuntimeValue\",\"data\":{\"name\":\"user\",\"value\":\"alice\"}},";
        String pen = "{\"name\":\"AddItem\",\"data\":{\"item\":\"pen\"}}";
        // The result is a JSON array of two event arrays: login, book, checkout; and login, three
        // pens, logout.
        Files.writeString(runSource.resolve("ensemble.json"), "[[" + login
                + "{\"name\":\"AddItem\",\"data\":{\"item\":\"book\"}},{\"name\":\"Checkout\"}],"
                + "[" + login + pen + "," + pen + "," + pen + ",{\"name\":\"Logout\"}]]");
    }

    @Test
    void htmlBookHasAScenarioATraceWithItsStepsInOrder() throws Exception {
        ProjectRun run = ProjectRun.run(project, "gen-book");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("Done creating 2 tests."), run.output);
        String html = Files.readString(project.resolve("products/test-books/ensemble.html"));
        int test1 = html.indexOf("<h2>Test 1</h2>");
        int test2 = html.indexOf("<h2>Test 2</h2>");
        // indexOf returns -1 when a heading is absent, so "> 0" checks that it is present and
        // test2 > test1 checks the order. The substrings then split the page into each test's
        // section.
        assertTrue(test1 > 0 && test2 > test1, html);
        String first = html.substring(test1, test2);
        String second = html.substring(test2);

        // These expected strings include the newline between the header row and the data row, so a
        // change to the HTML layout breaks them.
        assertTrue(first.contains("<tr><th>User</th></tr>\n<tr><td>alice</td></tr>"), first);
        assertTrue(first.contains("<tr><th>Ends with</th></tr>\n<tr><td>checkout</td></tr>"), first);
        int login = first.indexOf("<td>Log in</td><td>Log in as alice</td>");
        int add = first.indexOf("<td>Put a book in the cart</td>");
        int checkout = first.indexOf("<td>Check out</td>");
        // The steps are checked by position within the section, so they must appear in trace
        // order.
        assertTrue(login > 0 && add > login && checkout > add, first);
        assertFalse(first.contains("Violation"), first);

        assertTrue(second.contains("Violation: Three pens in the cart"), second);
        assertTrue(second.contains("<tr><th>Tags</th></tr>\n<tr><td>Violation</td></tr>"), second);
        // Splitting with limit -1 and subtracting one counts occurrences: three, one for each pen
        // event.
        assertEquals(3, second.split("Put a pen in the cart", -1).length - 1, second);
        // Logout follows the pens in the trace but must not be rendered.
        assertFalse(second.contains("Log out"), "the run ends at the violation");
    }

    @Test
    void xlsBookHasARowAStep() throws Exception {
        ProjectRun run = ProjectRun.run(project, "gen-book", "--format", "html,qc-xls");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(Files.exists(project.resolve("products/test-books/ensemble.html")));
        try (InputStream in = Files.newInputStream(project.resolve("products/test-books/ensemble.xls"));
             HSSFWorkbook book = new HSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 is the header row, and column 2 is titled Step Name.
            assertEquals("Step Name", sheet.getRow(0).getCell(2).getStringCellValue());
            // Test 1: log in, add, check out; test 2: log in, three pens, violation.
            assertEquals(1 + 3 + 5, sheet.getPhysicalNumberOfRows());
            // Rows are laid out as 0 for the header, 1–3 for test 1 and 4–8 for test 2. Row 2 is
            // therefore test 1's add step in column 3, and row 8 is test 2's violation in the Step
            // Name column.
            assertEquals("Test 1", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Put a book in the cart", sheet.getRow(2).getCell(3).getStringCellValue());
            assertEquals("Violation", sheet.getRow(8).getCell(2).getStringCellValue());
        }
    }

    @Test
    void mistakesAreReported() throws Exception {
        ProjectRun generator = ProjectRun.run(project, "gen-book", "--book-generator", "noSuchBook");
        // An unknown book generator exits with code 6 and names the missing function.
        assertEquals(6, generator.exitCode, generator.toString());
        assertTrue(generator.output.contains("\"noSuchBook\" function of test book generation is missing"), generator.output);

        ProjectRun formats = ProjectRun.run(project, "gen-book", "--format", "pdf,excel");
        // Unsupported formats are reported in the output; the exit code is not checked here.
        assertTrue(formats.output.contains("PDF format not supported yet"), formats.output);
        assertTrue(formats.output.contains("Excel format not supported yet"), formats.output);

        ProjectRun source = ProjectRun.run(project, "gen-book", "--book-source", "none.json");
        // A missing book source must fail with some non-zero code and name the file.
        assertTrue(source.exitCode != 0, source.toString());
        assertTrue(source.output.contains("none.json"), source.output);
    }
}
