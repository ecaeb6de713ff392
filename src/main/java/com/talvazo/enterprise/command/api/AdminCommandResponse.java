package com.talvazo.enterprise.command.api;

/**
 * What a successful admin command answers.
 */
public class AdminCommandResponse {

    /**
     * Starts empty, so a command that never sets it gets the runner's success message.
     */
    private String output = "";

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
