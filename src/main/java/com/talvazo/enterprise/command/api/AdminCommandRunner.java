/*
 * Reads admin command lines from a stream and prints one answer per line. For each line, split
 * breaks it into words and keeps quoted spaces. find picks the ServiceLoader-registered
 * BaseAdminCommand whose name, possibly several words long, is the longest match at the start.
 * parse sorts the remaining words into typed options and operands, and fill converts them and
 * writes them into the command's @Param and @Operand fields by reflection before doExecute runs.
 * answer turns command and runtime failures into text starting with "Error: ", so the console loop
 * keeps going after a failed command.
 */
package com.talvazo.enterprise.command.api;

import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs admin commands typed one a line, e.g.
 * {@code deploy --name shop --context-root=/shop /tmp/shop.war}: finds the command by its name,
 * fills its {@link Param} and {@link Operand} fields from the line, runs it and answers its output
 * or its error. {@link #startConsole(PrintStream)} reads the server's standard input.
 * <p>
 * Options not given take their default, and a String operand is required, except on a line that
 * redeploys (its {@code redeploy} option true): that one changes what exists, so what it does not
 * give stays unset and the stored settings are kept.
 */
public class AdminCommandRunner implements Runnable {

    private static final Logger _logger = Logger.getLogger(LogCategory.SERVER.createChild("admin").getName());

    /**
     * A true value of this typed option switches fill into update mode: defaults are not applied,
     * and a missing String operand is allowed.
     */
    private static final String REDEPLOY = "redeploy";

    private final InputStream in;
    private final PrintStream out;

    public AdminCommandRunner(InputStream in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    /**
     * Starts a daemon thread answering the commands read from System.in on out. It ends quietly
     * when the input ends or cannot be read (e.g. under nohup); none starts when the standard input
     * was closed, so that the JVM took its descriptor for one of its own files.
     */
    public static Thread startConsole(PrintStream out) {
        // If descriptor 0 was reused for a JDK or class path file, reading System.in would read
        // that file's bytes as command lines, so no console starts and null is returned.
        if (isOwnFile(Paths.get("/proc/self/fd/0"))) {
            _logger.info("The standard input is closed: no admin console.");
            return null;
        }
        Thread thread = new Thread(new AdminCommandRunner(System.in, out), "admin-console");
        // A daemon, so a console blocked in readLine does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Whether the link (Linux) points to the JDK's files or a class path entry. */
    private static boolean isOwnFile(Path link) {
        try {
            // Where the link is missing or is not a link, readSymbolicLink throws and the method
            // answers false.
            Path target = Files.readSymbolicLink(link);
            // java.home is resolved to its real path, so a symlinked JDK still matches; startsWith
            // covers any file under it.
            if (target.startsWith(Paths.get(System.getProperty("java.home")).toRealPath())) {
                return true;
            }
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                // Empty class path entries are skipped because Paths.get("") would resolve to the
                // working directory; every other entry must match exactly once made absolute and
                // normalized.
                if (!entry.isEmpty() && target.equals(Paths.get(entry).toAbsolutePath().normalize())) {
                    return true;
                }
            }
        } catch (IOException | UnsupportedOperationException e) {
            // no such link here
        }
        return false;
    }

    /** Answers each line read until the input ends. */
    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank or whitespace-only lines get no answer.
                if (!line.trim().isEmpty()) {
                    out.println(answer(line));
                    // Flushing after each answer shows the reply at once, even when out buffers.
                    out.flush();
                }
            }
        } catch (IOException e) {
            // A read failure ends the console quietly and is logged only at FINE.
            _logger.log(Level.FINE, "The admin console cannot read its input.", e);
        }
    }

    /** Runs one command line: the command's output, or "Error: " and what went wrong. */
    public String answer(String line) {
        try {
            // Trimmed, so trailing newlines in the command's output add no blank lines after
            // println.
            return execute(line).getOutput().trim();
        } catch (CommandException e) {
            _logger.log(Level.FINE, line, e);
            // When the message is null, the cause's toString is shown instead, or "null" when
            // there is no cause.
            return "Error: " + (e.getMessage() != null ? e.getMessage().trim() : String.valueOf(e.getCause()));
        } catch (RuntimeException e) {
            // Unexpected failures are logged with their stack trace, and the user sees the
            // exception's toString: its class and message.
            _logger.log(Level.SEVERE, "The command failed: " + line, e);
            return "Error: " + e;
        }
    }

    /**
     * Runs one command line.
     *
     * @throws CommandException for an unknown command, a wrong option or operand, or the
     *         command's own failure
     */
    public AdminCommandResponse execute(String line) throws CommandException {
        List<String> words = split(line);
        BaseAdminCommand command = find(words);
        String name = command.getCommandName();
        // Skips as many words as the command name has. For "delete --session-manager x", two words
        // are dropped, so the name's own "--session-manager" is not read as an option and x is
        // left as the operand.
        CommandLine commandLine = parse(command, words.subList(name.split("\\s+").length, words.size()));
        fill(command, commandLine);
        // Kept on the command so doExecute can tell typed options (shownOptions) from defaulted
        // ones.
        command.commandLine = commandLine;
        AdminCommandResponse response = command.doExecute();
        // A null, empty or whitespace-only output is replaced, e.g. by "Command 'deploy' executed
        // successfully.".
        if (response.getOutput() == null || response.getOutput().trim().isEmpty()) {
            response.setOutput(String.format("Command '%s' executed successfully.", name));
        }
        return response;
    }

    /** The command whose name (one or more words) starts the line; the longest such name wins. */
    private static BaseAdminCommand find(List<String> words) throws CommandException {
        BaseAdminCommand found = null;
        int foundLength = 0;
        List<String> names = new ArrayList<String>();
        // A new ServiceLoader is created on each call, so every registered command is instantiated
        // again for each line; among names of equal length, the first one loaded wins.
        for (BaseAdminCommand command : ServiceLoader.load(BaseAdminCommand.class, AdminCommandRunner.class.getClassLoader())) {
            List<String> name = Arrays.asList(command.getCommandName().split("\\s+"));
            names.add(command.getCommandName());
            // If both "delete" and "delete --session-manager" are registered, the words [delete,
            // --session-manager, x] match both, and the two-word name replaces the one-word one
            // because 2 > 1.
            if (name.size() > foundLength && words.size() >= name.size() && words.subList(0, name.size()).equals(name)) {
                found = command;
                foundLength = name.size();
            }
        }
        // A blank line passed to execute directly ends here, with an empty command text in the
        // message.
        if (found == null) {
            throw new CommandException(String.format("Unknown command '%s'. The commands are: %s.",
                    String.join(" ", words), String.join(", ", names)));
        }
        return found;
    }

    private static CommandLine parse(BaseAdminCommand command, List<String> words) throws CommandException {
        // Options are looked up by usage name, including inherited fields up to, but not
        // including, BaseAdminCommand.
        Map<String, Field> params = params(command.getClass());
        CommandLine commandLine = new CommandLine();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            // A bare "--" ends option parsing: every later word is an operand, even one starting
            // with "--".
            if (word.equals("--")) {
                commandLine.getOperands().addAll(words.subList(i + 1, words.size()));
                break;
            }
            // Any word not starting with "--" is an operand, so single-dash words such as -x are
            // operands too.
            if (!word.startsWith("--") || word.length() == 2) {
                commandLine.getOperands().add(word);
                continue;
            }
            String option = word.substring(2);
            String value = null;
            // Splits at the first '=', so --props=a=1:b=2 gives option props with value a=1:b=2,
            // and --name= gives an empty value.
            int eq = option.indexOf('=');
            if (eq >= 0) {
                value = option.substring(eq + 1);
                option = option.substring(0, eq);
            }
            Field field = params.get(option);
            if (field == null) {
                throw new CommandException(String.format("Unknown option --%s for command '%s'.", option, command.getCommandName()));
            }
            if (value == null) {
                String next = i + 1 < words.size() ? words.get(i + 1) : null;
                // A boolean option takes the next word only if it is true or false, in any case.
                // So --force false x sets force to false and keeps x as an operand, while --force
                // x makes force true and keeps x as an operand.
                if (isBoolean(field.getType())) {
                    value = "true";
                    if ("true".equalsIgnoreCase(next) || "false".equalsIgnoreCase(next)) {
                        value = next;
                        i++;
                    }
                } else if (next == null) {
                    throw new CommandException(String.format("Option --%s needs a value.", option));
                } else {
                    // Non-boolean options always take the next word as their value, even one
                    // starting with "--".
                    value = next;
                    i++;
                }
            }
            // A repeated option keeps only its last value, at the position where it was first
            // typed.
            commandLine.getShownOptions().put(option, value);
        }
        return commandLine;
    }

    /** Sets the option and operand fields from the command line. */
    private static void fill(BaseAdminCommand command, CommandLine commandLine) throws CommandException {
        Map<String, String> shown = commandLine.getShownOptions();
        // Read from the typed text only, so a default of true on the redeploy field does not
        // switch on update mode.
        boolean update = "true".equalsIgnoreCase(shown.get(REDEPLOY));
        Field operandField = null;
        for (Field field : fields(command.getClass())) {
            Param param = field.getAnnotation(Param.class);
            if (field.isAnnotationPresent(Operand.class)) {
                // If several fields carry @Operand, the last one in fields() order is used.
                operandField = field;
            }
            if (param == null) {
                continue;
            }
            String option = usageName(field);
            String value = shown.get(option);
            if (value == null) {
                // A required option must be typed even when redeploying; this check runs before
                // update mode is considered.
                if (!param.optional()) {
                    throw new CommandException(String.format("Option --%s is required for command '%s'.", option, command.getCommandName()));
                }
                // Here the field is left with whatever value the command instance gave it, so
                // nothing is overwritten.
                if (update || Param.NO_DEFAULT.equals(param.defaultValue())) {
                    continue;
                }
                // Defaults are text and go through the same conversion as typed values.
                value = param.defaultValue();
            }
            set(command, field, convert(option, value, field));
        }
        List<String> operands = commandLine.getOperands();
        // A command with no @Operand field rejects any operand.
        if (operandField == null) {
            if (!operands.isEmpty()) {
                throw new CommandException(String.format("Command '%s' takes no operand.", command.getCommandName()));
            }
        } else if (List.class.isAssignableFrom(operandField.getType())) {
            // A List field gets every operand split at commas, so the operands "a,b" and "c" give
            // [a, b, c]. With no operands it gets an empty list, even in update mode.
            List<String> values = new ArrayList<String>();
            for (String operand : operands) {
                values.addAll(list(operand));
            }
            set(command, operandField, values);
        } else if (operands.size() > 1) {
            // A String operand takes a single word; quoting keeps spaces inside it.
            throw new CommandException(String.format("Command '%s' takes one %s, not %s.", command.getCommandName(),
                    operandField.getAnnotation(Operand.class).usageName(), String.join(" ", operands)));
        } else if (!operands.isEmpty()) {
            set(command, operandField, operands.get(0));
        } else if (!update) {
            // A missing String operand is an error unless redeploying; in that case the field
            // stays as it was.
            throw new CommandException(String.format("Command '%s' needs its %s.", command.getCommandName(),
                    operandField.getAnnotation(Operand.class).usageName()));
        }
    }

    private static Object convert(String option, String value, Field field) throws CommandException {
        Class<?> type = field.getType();
        if (isBoolean(type)) {
            // Without this check, Boolean.valueOf would quietly turn "yes" into false.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                throw new CommandException(String.format("Option --%s takes true or false, not '%s'.", option, value));
            }
            return Boolean.valueOf(value);
        }
        if (type == Integer.class || type == int.class) {
            try {
                // Surrounding spaces are trimmed; a value outside the int range also fails and is
                // reported as not a number.
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException e) {
                throw new CommandException(String.format("Option --%s takes a number, not '%s'.", option, value));
            }
        }
        if (Map.class.isAssignableFrom(type)) {
            // name=value pairs separated by colons: a=1:b=2
            Map<String, String> map = new LinkedHashMap<String, String>();
            // Empty pairs from leading or doubled colons are skipped, and pairs without '=' or
            // starting with it are rejected. "a=1:b=" gives {a=1, b=}, and a repeated name keeps
            // its first position but takes the later value.
            for (String pair : value.split(":")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) {
                    continue;
                }
                if (eq <= 0) {
                    throw new CommandException(String.format("Option --%s takes name=value pairs separated by ':', not '%s'.", option, value));
                }
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            return map;
        }
        if (List.class.isAssignableFrom(type)) {
            return list(value);
        }
        // Any other field type receives the raw text.
        return value;
    }

    /**
     * Trims each comma-separated item and drops empty ones, so " a, ,b," gives [a, b] and "" gives
     * an empty list.
     */
    private static List<String> list(String value) {
        List<String> values = new ArrayList<String>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                values.add(item.trim());
            }
        }
        return values;
    }

    private static boolean isBoolean(Class<?> type) {
        return type == boolean.class || type == Boolean.class;
    }

    private static Map<String, Field> params(Class<?> type) {
        Map<String, Field> params = new HashMap<String, Field>();
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(Param.class)) {
                // If two fields share a usage name, the later one in fields() order wins.
                params.put(usageName(field), field);
            }
        }
        return params;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // Stops before BaseAdminCommand, so its own fields are never scanned as options or
        // operands.
        for (Class<?> c = type; c != null && c != BaseAdminCommand.class; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    private static String usageName(Field field) {
        String usageName = field.getAnnotation(Param.class).usageName();
        // An empty usageName falls back to the Java field name, e.g. a field contextRoot is typed
        // --contextRoot.
        return usageName.isEmpty() ? field.getName() : usageName;
    }

    private static void set(BaseAdminCommand command, Field field, Object value) {
        try {
            // Lets private fields be written.
            field.setAccessible(true);
            field.set(command, value);
        } catch (IllegalAccessException e) {
            // Rethrown unchecked, so answer reports it through its runtime-error branch.
            throw new IllegalStateException(e);
        }
    }

    /** The words of a line; quotes ("..." or '...') keep spaces in a word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        // The open quote character, or 0 outside quotes.
        char quote = 0;
        for (char c : line.toCharArray()) {
            // Inside quotes, every character except the matching quote is kept, including
            // whitespace and the other quote kind. So a 'b c'd gives [a, b cd].
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                // A quote starts a word even when nothing follows it, so '' yields an empty word
                // rather than none.
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        // An unclosed quote runs to the end of the line, and its text still becomes the last word.
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
