package com.talvazo.enterprise.command.api;

/**
 * The description of an admin command's options, for tools that list them.
 */
public class CommandModel {
}
