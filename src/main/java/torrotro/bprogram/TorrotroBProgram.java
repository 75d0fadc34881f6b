package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A b-program made of named sources, evaluated in order. A project file's name is its absolute
 * path.
 */
public class TorrotroBProgram extends BProgram {
    private final List<Map.Entry<String, String>> sources;

    public TorrotroBProgram(String name, List<Map.Entry<String, String>> sources) {
        super(name);
        this.sources = sources;
    }

    @Override
    protected void setupProgramScope(Scriptable scope) {
        // Evaluated directly, so that a JavaScript error reaches the caller as it is.
        Context cx = Context.getCurrentContext();
        sources.forEach(source -> cx.evaluateString(scope, source.getValue(), source.getKey(), 1, null));
    }

    public List<String> getSourceNames() {
        return sources.stream().map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Writes every source, each under a comment that names it.
     */
    public void printSource(PrintWriter out) {
        for (Map.Entry<String, String> source : sources) {
            out.println();
            out.println("// ---- " + source.getKey() + " ----");
            out.println(source.getValue());
        }
    }
}
