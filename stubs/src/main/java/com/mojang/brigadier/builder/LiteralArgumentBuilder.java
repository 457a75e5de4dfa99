/* Stand-in for the Paper server API (Brigadier): builds a tree of literal command words. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class LiteralArgumentBuilder<S> {
    private final String literal;
    private final List<LiteralCommandNode<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    /**
     * Only literal children are taken here, while Brigadier's builder also accepts argument nodes.
     */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.add(child.build());
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public LiteralCommandNode<S> build() {
        return new LiteralCommandNode<>(literal, requirement, command, List.copyOf(children));
    }
}
