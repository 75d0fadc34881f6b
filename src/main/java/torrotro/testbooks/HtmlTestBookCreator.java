/*
 * Renders all scenarios at once into one HTML file, using a FreeMarker template loaded from the
 * classpath. Per-scenario calls add nothing. startBook only fixes the output path. endBook builds
 * a model of the project name, creation time and scenarios, and writes the file.
 */
package torrotro.testbooks;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.Trace;
import torrotro.configs.RunOptions;
import torrotro.reports.goNoGo.GoNoGoKeys;

/**
 * Writes the test book as an HTML file, from the template freeMarkerTemplates/testBooks/testBook.ftlh.
 */
public class HtmlTestBookCreator implements TestBookCreator {
    private Path testBookPath;

    @Override
    public void startBook(TestPlan plan, Path outFile, RunOptions options) {
        // The .html suffix is added to the whole file name, so book becomes book.html.
        testBookPath = outFile.resolveSibling(outFile.getFileName() + ".html");
    }

    @Override
    public void processSingleScenario(TestBookScenario scenario, Trace trace, RunOptions options) {
    }

    @Override
    public void endBook(List<TestBookScenario> scenarios, TestPlan plan, RunOptions options) {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);
        cfg.setClassForTemplateLoading(HtmlTestBookCreator.class, "/freeMarkerTemplates/testBooks");
        cfg.setDefaultEncoding("UTF-8");
        Map<String, Object> model = new HashMap<>();
        // Normalizing first drops a trailing dot, so the last folder names the project: a project
        // path of shop/. gives shop.
        model.put("project", options.getProjectPath().toAbsolutePath().normalize().getFileName().toString());
        // The creation time is formatted with the shared GoNoGoKeys.df formatter.
        model.put("created", GoNoGoKeys.df.format(LocalDateTime.now()));
        model.put("scenarios", scenarios);
        try (Writer out = Files.newBufferedWriter(testBookPath, StandardCharsets.UTF_8)) {
            cfg.getTemplate("testBook.ftlh").process(model, out);
        } catch (IOException | TemplateException e) {
            // A failure to write or render is logged, then Main.halt is called with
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
