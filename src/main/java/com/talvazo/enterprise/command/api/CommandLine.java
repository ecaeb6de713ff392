package com.talvazo.enterprise.command.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One command as typed: the options given explicitly (by usage name, with their text values) and
 * the operands.
 */
public class CommandLine {

    /**
     * Insertion order: a repeated option keeps its first position but holds its last value.
     */
    private final Map<String, String> shownOptions = new LinkedHashMap<String, String>();
    private final List<String> operands = new ArrayList<String>();

    /** The options given on the command line; a command may change this map. */
    public Map<String, String> getShownOptions() {
        // The live map, not a copy; changes made through it are seen by later readers.
        return shownOptions;
    }

    public List<String> getOperands() {
        return operands;
    }
}
