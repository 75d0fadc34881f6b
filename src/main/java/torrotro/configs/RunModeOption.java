/*
 * Maps each run mode to the command word that selects it as the first argument. fromCommand
 * matches the word exactly and returns null for an unknown one, and the builder passes
 * getCommand's text to the model as RUN_MODE.
 */
package torrotro.configs;

/**
 * The run modes, one a command.
 */
public enum RunModeOption {
    Sample("sample"),
    Ensemble("ensemble"),
    GenTestBook("gen-book"),
    GenJs("gen-js"),
    Run("run");

    private final String command;

    RunModeOption(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public static RunModeOption fromCommand(String command) {
        for (RunModeOption option : values()) {
            if (option.command.equals(command)) {
                return option;
            }
        }
        return null;
    }
}
