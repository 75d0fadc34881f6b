/*
 * Runs JavaScript in one browser session and turns the object the script returns into runtime
 * values, log lines and an actuation result. The code arrives either as a ready string or as a
 * Rhino function. For a function, its source lines are read back from its script file, the body is
 * cut out and balanced, and the body is spliced into the seleniumRunCode.js template along with
 * the data text. execute then expects the returned map to hold rtv_values, log, status and message
 * entries.
 */
package torrotro.libraries.selenium.events;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.debug.DebuggableScript;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.JsUtils;
import torrotro.util.ResourceUtils;

public class RunCode extends SeleniumEvent {

    /**
     * Script actually sent to the browser. Of the three texts, it is the only one that equals and
     * hashCode compare.
     */
    private String code;
    /**
     * User-written part only; execute logs this instead of the full template.
     */
    private String userCode;
    private String data;

    @SuppressWarnings("unused")
    private RunCode() {
        super("");
    }

    /**
     * With a string, the code is sent as given, with no template and no data substitution, so data
     * is only stored.
     */
    public RunCode(String aSession, String code, String data) {
        super("RunCode [session=" + aSession + ", code=" + code + "]");
        this.session = aSession;
        this.data = data;
        this.userCode = code;
        this.code = code;
    }

    public RunCode(String aSession, NativeFunction function, String data) {
        super("RunCode [session=" + aSession + "]");
        this.session = aSession;
        this.data = data;
        this.userCode = getUserCode(function);
        // data is assigned before this call because composeCode reads this.data to fill the
        // template.
        this.code = composeCode(userCode);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ActuationSummary execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);

        Main.log.fine("Injecting the following code:");
        Main.log.fine(userCode);

        // The script must return an object whose rtv_values entry is a map and whose log entry is
        // a list; the unchecked casts below rely on that shape.
        Map<?, ?> returnValue = (Map<?, ?>) driver.executeScript(code);
        Map<String, Object> rtvValues = (Map<String, Object>) returnValue.get("rtv_values");
        // Each returned key is stored as a runtime value in the current manager, where later
        // events can read it.
        rtvValues.forEach((key, value) -> RuntimeValuesManager.getCurrent().setRuntimeValue(key, value));

        List<Object> logMessages = (List<Object>) returnValue.get("log");
        if (!logMessages.isEmpty()) {
            logMessages.forEach((m) -> Main.log.info(" (session: " + this.session + ") " + m.toString()));
        }

        Object status = returnValue.get("status");
        // A missing message becomes an empty string.
        String message = returnValue.get("message") != null ? returnValue.get("message").toString() : "";

        // "success", "fail" and "error" each produce the matching summary carrying the message.
        // Any other status, including a missing one, produces a plain ok.
        if ("success".equals(status)) {
            ActuationSummary success = ActuationSummary.success();
            if (message != null) {
                success.setRemarks(message);
            }
            return success;
        } else if ("fail".equals(status)) {
            return ActuationSummary.fail(message);
        } else if ("error".equals(status)) {
            return ActuationSummary.error(new TorrotroException("Error during code execution in the browser"), message);
        } else {
            return ActuationSummary.ok();
        }
    }

    private String getUserCode(NativeFunction function) {
        // Rhino's debuggable view gives the source file the function was loaded from and the line
        // numbers of its code, including those of nested functions.
        final DebuggableScript sourceCode = function.getDebuggableView();
        final List<Integer> lineNums = getLineNumbers(sourceCode);
        return getCleanFunctionBody(sourceCode.getSourceName(), lineNums);
    }

    private String composeCode(String functionBody) {
        final String sourceCode = ResourceUtils.readString("libs/seleniumRunCode.js");
        // Both placeholders are replaced by plain text substitution, so the body and the data are
        // pasted into the script verbatim.
        return sourceCode.replace("__PVG__FUNCTION_BODY_FROM_USER__", functionBody)
                .replace("__PVG__DATA_OBJECT__", this.data);
    }

    private List<Integer> getLineNumbers(DebuggableScript view) {
        final List<Integer> retVal = new ArrayList<>();
        accumulateLineNumbers(retVal, view);
        return retVal;
    }

    /**
     * Recurses depth first into nested functions, so lines that appear only in inner functions
     * still count toward the first and last line of the outer one.
     */
    private void accumulateLineNumbers(List<Integer> numbers, DebuggableScript view) {
        numbers.addAll(Arrays.stream(view.getLineNumbers()).boxed().collect(Collectors.toList()));
        int subFuncCount = view.getFunctionCount();
        for (int funcIdx = 0; funcIdx < subFuncCount; funcIdx++) {
            accumulateLineNumbers(numbers, view.getFunction(funcIdx));
        }
    }

    private String getCleanFunctionBody(String file, List<Integer> lineNumbers) {
        String source = readFunctionSourceLines(file, lineNumbers);

        // Strips an anonymous header such as "function ( ) {" if one is still present. After this,
        // the text starts inside the body, with the opening brace gone.
        final Pattern functionStartPt = Pattern.compile("function\\s*\\(\\s*\\)\\s*\\{");
        final Matcher matcher = functionStartPt.matcher(source);
        if (matcher.find()) {
            source = source.substring(matcher.end()).trim();
        }

        // Step 1. remove the trailing } chars
        char[] preprocSource = JsUtils.blankNonCode(source.toCharArray());
        // Starts at 1 because the function's opening brace was already removed, so the brace that
        // brings the depth to 0 is the function's own closing brace. Example: for "a(); if (x) {
        // b(); } }" the depth goes 1, 2, 1, 0, and the text is cut before the last brace. The
        // indexes come from the preprocessed array but cut the original source, so blankNonCode
        // must keep the length unchanged.
        int blockDepth = 1;
        int idx;

        for (idx = 0; idx < preprocSource.length; idx++) {
            final char cur = preprocSource[idx];
            if (cur == '{') {
                blockDepth++;
            } else if (cur == '}') {
                blockDepth--;
                if (blockDepth == 0) {
                    source = source.substring(0, idx);
                    break;
                }
            }
        }

        // Step 2: find any parens, braces or brackets that have been
        // opened, but not closed inside the function body (switch
        // statements are often like this)
        preprocSource = JsUtils.blankNonCode(source.toCharArray());
        // Holds the closer that each open bracket expects. A closer pops the top entry without
        // checking that it matches.
        final Deque<Character> stack = new LinkedList<>();
        for (idx = 0; idx < preprocSource.length; idx++) {
            final char cur = preprocSource[idx];
            switch (cur) {
                case '(':
                    stack.push(')');
                    break;
                case ')':
                    stack.pop();
                    break;
                case '[':
                    stack.push(']');
                    break;
                case ']':
                    stack.pop();
                    break;
                case '{':
                    stack.push('}');
                    break;
                case '}':
                    stack.pop();
                    break;
                default:
                    break;
            }
        }

        // Step 3: close any unclosed parens, braces or brackets
        if (!stack.isEmpty()) {
            // Closers pop innermost first, so a body ending in "f([" gets "])" appended.
            final StringBuilder sb = new StringBuilder(source.length() + stack.size());
            sb.append(source);
            while (!stack.isEmpty()) {
                sb.append(stack.pop());
            }
            return sb.toString();
        }

        return source;
    }

    private String readFunctionSourceLines(String file, List<Integer> lineNumbers) {
        Collections.sort(lineNumbers);
        final int min = lineNumbers.get(0) - 1;
        final int max = lineNumbers.get(lineNumbers.size() - 1);
        String functionString = "";
        try (Stream<String> lines = Files.lines(Paths.get(file)).skip(min).limit(max - min)) {
            functionString = lines.collect(Collectors.joining("\n"));
            // Removes a header such as "function name(a, b) {" from the joined text, leaving the
            // body. Only the first match is stripped.
            final Pattern functionStartPt = Pattern.compile("function \\s*\\w*\\([\\w\\s]*\\)\\s*\\{");
            final Matcher matcher = functionStartPt.matcher(functionString);
            if (matcher.find()) {
                functionString = functionString.substring(matcher.end()).trim();
            }
        } catch (IOException e) {
            Main.log.error("fail to read \"" + file + "\" because " + e.getMessage());
            // On a read failure, the error is logged and Main.halt is called with the IO exit
            // code. If halt returns, the result is the empty string.
            Main.halt(ExitCode.IOError);
        }
        return functionString;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Example: with code null, hash is 11 * 7 = 77 before it is multiplied by the inherited
        // hash, so events with equal code and equal inherited state hash alike.
        hash = 11 * hash + Objects.hashCode(this.code);
        return hash * super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RunCode other = (RunCode) obj;
        return Objects.equals(this.code, other.code) && super.equals(obj);
    }
}
