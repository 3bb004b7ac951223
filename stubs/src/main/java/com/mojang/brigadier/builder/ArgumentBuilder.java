/** Small working replacement for Brigadier's ArgumentBuilder: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Builds a command node: its children, requirement and command. Children are built when this node is. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<Supplier<CommandNode<S>>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument::build);
        return getThis();
    }

    public T then(CommandNode<S> node) {
        arguments.add(() -> node);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }

    /** Adds the children to a freshly built node. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (Supplier<CommandNode<S>> child : arguments) node.addChild(child.get());
        return node;
    }
}
