package com.talvazo.enterprise.command.api;

/**
 * An admin command run inside the server. Its {@link Param} and {@link Operand} fields are filled
 * from the command line by {@link AdminCommandRunner} before {@link #doExecute()}; a command is
 * used once. Commands are found through META-INF/services/com.talvazo.enterprise.command.api.BaseAdminCommand.
 */
public abstract class BaseAdminCommand {

    /** The command line the command was run with. */
    protected CommandLine commandLine;

    /** The name the command is typed with, e.g. "deploy" or "delete --session-manager". */
    public abstract String getCommandName();

    /**
     * Runs after every option and operand field and commandLine are set. A CommandException's
     * message is shown to the user after "Error: ".
     */
    public abstract AdminCommandResponse doExecute() throws CommandException;
}
