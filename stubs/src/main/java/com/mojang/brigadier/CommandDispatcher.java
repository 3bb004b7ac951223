/** Small working replacement for Brigadier's CommandDispatcher: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the command tree, parses command lines against it and runs them. Same-named literals registered by
 * several callers are merged into one node. A line is parsed token by token, literals tried before arguments,
 * backing off to the next child when a branch fails; the error reported is the one that got furthest.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Gives back the root's child of that name, which can be a node registered earlier under
        // the same literal; Brigadier returns the freshly built node instead.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) throw parse.getException();
        CommandContext<S> context = parse.getContext();
        // Runs the one command reached, once, and returns its result; Brigadier also follows
        // redirects and forks, which this stub does not.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        Outcome<S> out = walk(root, new StringReader(command), source, Map.of());
        if (out.error != null) return new ParseResults<>(command.getString(), null, out.error);
        return new ParseResults<>(command.getString(),
                new CommandContext<>(source, command.getString(), out.arguments, out.command), null);
    }

    private record Outcome<S>(Map<String, Object> arguments, Command<S> command, CommandSyntaxException error) { }

    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> out = new ArrayList<>();
        // Literals come first, but a failed literal branch still falls back to the argument
        // children; Brigadier tries only the literal matching the token when there is one.
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) out.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) out.add(c);
        return out;
    }

    private Outcome<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return new Outcome<>(arguments, node.getCommand(), null);
            // Brigadier's parse succeeds on a line ending at a node without a command, and the
            // error comes from execute; here the parse itself fails.
            return new Outcome<>(null, null, CommandSyntaxException.error("Unknown or incomplete command", reader));
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                Object value = child.parse(r, source);
                if (child instanceof ArgumentCommandNode) {
                    if (r.canRead() && r.peek() != ' ') {
                        throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", r);
                    }
                    args.put(child.getName(), value);
                }
            } catch (CommandSyntaxException e) {
                // A literal that doesn't match is no error of the line; an argument that doesn't parse is.
                if (child instanceof ArgumentCommandNode) best = further(best, e);
                continue;
            }
            if (r.canRead()) r.skip();
            Outcome<S> out = walk(child, r, source, args);
            if (out.error == null) return out;
            best = further(best, out.error);
        }
        if (best == null) {
            best = CommandSyntaxException.error(node == root ? "Unknown command" : "Incorrect argument for command", reader);
        }
        return new Outcome<>(null, null, best);
    }

    private static CommandSyntaxException further(CommandSyntaxException best, CommandSyntaxException e) {
        return best == null || e.getCursor() > best.getCursor() ? e : best;
    }

    /** Completions for the last, unfinished token of a command line. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        // Works synchronously from a raw line, where Brigadier's version takes parse results and
        // returns a future.
        Set<Suggestion> out = new LinkedHashSet<>();
        suggest(root, new StringReader(input), source, new HashMap<>(), out);
        List<Suggestion> list = new ArrayList<>(out);
        list.sort((a, b) -> a.text().compareToIgnoreCase(b.text()));
        return new Suggestions(List.copyOf(list));
    }

    private void suggest(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                         Set<Suggestion> out) {
        int start = reader.getCursor();
        String input = reader.getString();
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                Object value = child.parse(r, source);
                if (r.canRead() && r.peek() == ' ') {
                    if (child instanceof ArgumentCommandNode) args.put(child.getName(), value);
                    r.skip();
                    suggest(child, r, source, args, out);
                    continue;
                }
            } catch (CommandSyntaxException ignored) {
                // An unfinished token: offer completions for it below.
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            if (child instanceof LiteralCommandNode<S> literal) {
                // Only the remainder is lowercased, so a literal with capitals is offered only
                // while nothing is typed; Brigadier lowercases the literal too.
                if (literal.getLiteral().startsWith(builder.getRemainingLowerCase())) builder.suggest(literal.getLiteral());
                out.addAll(builder.build().getList());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    out.addAll(argument.listSuggestions(new CommandContext<>(source, input, args, null), builder)
                            .join().getList());
                } catch (CommandSyntaxException | RuntimeException ignored) {
                    // A provider that fails offers nothing.
                }
            }
        }
    }
}
