/*
 * System message carrying a list of commands. The constructor rejects a null list, copies it so
 * the caller's later edits do not show, and exposes an unmodifiable view. Null elements are not
 * rejected.
 */
package com.alnevio.sdk.message;

import com.alnevio.sdk.command.CommandInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CommandsChangedMessage extends SystemMessage {
    public static final String SUBTYPE = "commands_changed";
    private final List<CommandInfo> commands;
    public CommandsChangedMessage(String uuid,String sessionId,String rawJson,List<CommandInfo> commands){super(uuid,sessionId,rawJson,SUBTYPE);if(commands==null)throw new NullPointerException("commands");this.commands=Collections.unmodifiableList(new ArrayList<CommandInfo>(commands));}
    public List<CommandInfo> commands(){return commands;}
}
