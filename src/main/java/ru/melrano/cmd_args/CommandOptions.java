/*
 * Looks up the value that follows a named option among the command line's words and fails with an
 * error naming the option when none follows it.
 */
package ru.melrano.cmd_args;

/**
 * Reads options given as "-name value" pairs on the command line.
 */
public class CommandOptions {

    private final String[] args;

    public CommandOptions(String[] args) {
        this.args = args;
    }

    /**
     * Returns the argument that follows the option. An option that is absent, or last with no
     * value after it, throws an unchecked error that names it, so Main does not retry the start.
     */
    public String requireValueOf(String option) {
        // Stopping at length minus one keeps args[i + 1] in range, and the first match wins.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(option)) {
                return args[i + 1];
            }
        }
        throw new IllegalArgumentException("Missing required option " + option);
    }
}
