/*
 * Defines every option key with its label, display name, value type and default, and converts
 * option text to that type. Main and RunOptions find keys by label with fromLabel and convert
 * values with parse. A key whose default is null has no value unless one is set. The type also
 * decides whether a command-line option is a flag that takes no value.
 */
package torrotro.configs;

/**
 * The options of the program: each key has the label used on the command line and in the
 * project's config.properties, a type and a default value (null for none).
 */
public class Config {

    public enum Keys {
        SAMPLE_SIZE("size", "Sample size", Integer.class, 100),
        SAMPLE_ALGORITHM("algorithm", "Sampling algorithm", String.class, "random"),
        SAMPLE_OVERWRITE("overwrite", "Overwrite samples", Boolean.class, false),
        NOT_GROWING_THRESHOLD("not-growing-threshold", "Not-growing threshold", Integer.class, 100),
        MAX_LENGTH("max-length", "Maximal trace length", Integer.class, 0),
        ENSEMBLE_SOURCE("ensemble-source", "Ensemble source", String.class, "samples.json"),
        OPTIMIZER("optimizer", "Optimizer", String.class, "goals"),
        SUITE_SIZE("suite-size", "Suite size", Integer.class, 10),
        RANKING_FUNCTION("ranking-function", "Ranking function", String.class, "rankingFunction"),
        ITERATIONS("iterations", "Iterations", Integer.class, 1000),
        CROSSOVER_PROB("crossover-prob", "Crossover probability", Double.class, 0.2),
        MUTATION_PROB("mutation-prob", "Mutation probability", Double.class, 0.15),
        NUM_OF_GENERATIONS("generations", "Number of generations", Integer.class, 100),
        MAX_PHENOTYPE_AGE("max-phenotype-age", "Maximal phenotype age", Integer.class, 70),
        GOALS_FUNCTION("goals-function", "Goals function", String.class, "goals"),
        GOALS_GENERATION_SELECTION_COUNT("goals-selection-count", "Goals selection count", Integer.class, 10),
        GOALS_NON_MINIMAL_SUITE("goals-non-minimal-suite", "Goals non-minimal suite", Integer.class, 2),
        /**
         * These three have no default, so RunOptions.get returns null and getOptional is empty
         * until one is set.
         */
        HALT_CONDITION_THRESHOLD("halt-threshold", "Halt threshold", Integer.class, null),
        HALT_CONDITION_STABILITY("halt-stability", "Halt stability", Integer.class, null),
        HALT_CONDITION_TIMEOUT("halt-timeout", "Halt timeout", String.class, null),
        GEN_BOOK_SOURCE("book-source", "Test book source", String.class, "ensemble.json"),
        GEN_BOOK_GENERATOR("book-generator", "Test book generator", String.class, "testBook"),
        TEST_BOOK_FORMAT("format", "Test book format", String.class, null),
        RUN_SOURCE("run-source", "Run source", String.class, null),
        RUN_ID("run-id", "Run id", Integer.class, null),
        DRY_RUN("dry-run", "Dry run", Boolean.class, false),
        /**
         * The Boolean type makes this a flag on the command line even though its default is null.
         */
        JUNIT_REPORT("junit", "JUnit report", Boolean.class, null),
        SETUP("setup", "Setup", String.class, null),
        TEARDOWN("teardown", "Teardown", String.class, null),
        BEFORE_TEST("before-test", "Before test", String.class, null),
        AFTER_SUCCESS("after-success", "After success", String.class, null),
        AFTER_FAILURE("after-failure", "After failure", String.class, null),
        SELENIUM_SERVER("selenium-server", "Selenium server", String.class, "http://localhost:4444"),
        ACTION_DELAY("action-delay", "Action delay", Integer.class, null);

        private final String label;
        private final String prettyName;
        private final Class<?> type;
        private final Object defaultValue;

        Keys(String label, String prettyName, Class<?> type, Object defaultValue) {
            this.label = label;
            this.prettyName = prettyName;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public String getLabel() {
            return label;
        }

        public String getPrettyName() {
            return prettyName;
        }

        public Class<?> getType() {
            return type;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * Main puts true for a flag without reading a value. In config.properties a flag still has
         * text, which parse converts.
         */
        public boolean isFlag() {
            return type == Boolean.class;
        }

        /**
         * Converts the text of an option to the key's type.
         *
         * @throws IllegalArgumentException when the text is not of that type.
         */
        public Object parse(String text) {
            // Trimming first lets " 50 " parse as 50. String values are also returned trimmed.
            text = text.trim();
            if (type == Integer.class) {
                // A bad number throws NumberFormatException, which is the IllegalArgumentException
                // that callers catch.
                return Integer.valueOf(text);
            } else if (type == Double.class) {
                return Double.valueOf(text);
            } else if (type == Boolean.class) {
                // Never fails: any text other than true, in any letter case, gives false.
                return Boolean.valueOf(text);
            }
            return text;
        }

        public static Keys fromLabel(String label) {
            // Labels are matched exactly, letter case included. Null means no key, which Main
            // relies on to recognize --output and unknown options.
            for (Keys key : values()) {
                if (key.label.equals(label)) {
                    return key;
                }
            }
            return null;
        }
    }
}
