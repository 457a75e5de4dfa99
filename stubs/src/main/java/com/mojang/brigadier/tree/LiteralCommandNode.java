/* Stand-in for the Paper server API (Brigadier): one literal word of a command tree. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.function.Predicate;

public final class LiteralCommandNode<S> {
    private final String literal;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<LiteralCommandNode<S>> children;

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command, List<LiteralCommandNode<S>> children) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
        this.children = children;
    }

    /**
     * Matches words[index] and the words after it against this node and its children, and runs
     * the command of the last one. A node whose requirement fails is hidden, as if absent.
     * Returns the command's result, or -1 when the words name no runnable command.
     */
    public int execute(String[] words, int index, S source) {
        if (index >= words.length || !literal.equals(words[index]) || !requirement.test(source)) {
            return -1;
        }
        if (index == words.length - 1) {
            return command == null ? -1 : command.run(new CommandContext<>(source));
        }
        for (LiteralCommandNode<S> child : children) {
            int result = child.execute(words, index + 1, source);
            if (result >= 0) {
                return result;
            }
        }
        return -1;
    }
}
