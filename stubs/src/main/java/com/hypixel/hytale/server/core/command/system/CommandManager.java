/*
 * Stand-in for the Hytale server's CommandManager: holds the registered commands and runs typed
 * lines. A line is split into words; the first names a command (or alias, any case), following
 * words pick sub-commands, the rest are arguments: "--name value" pairs fill optional arguments
 * and the other words the required ones, whose count chooses among the command and its usage
 * variants. Permission nodes are checked on every level (the console holds all). Answers to the
 * console print as "[console] text"; players get theirs through PlayerRef.sendMessage.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The registered commands and the dispatcher for typed lines. */
public final class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    /** The server console as a command sender: holds every permission. */
    private static final CommandSender CONSOLE = new CommandSender() {
        private final UUID id = new UUID(0L, 0L);

        @Nonnull
        @Override
        public UUID getUuid() {
            return id;
        }

        @Override
        public void sendMessage(@Nonnull Message message) {
            System.out.println("[console] " + message.toPlainText());
        }

        @Override
        public boolean hasPermission(@Nonnull String node) {
            return true;
        }
    };

    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    private CommandManager() {}

    /** The one command manager. */
    @Nonnull
    public static CommandManager get() {
        return INSTANCE;
    }

    /** Registers a top-level command. */
    public void register(@Nonnull AbstractCommand command) {
        commands.add(command);
    }

    /** Removes a top-level command (its plugin shut down). */
    public void unregister(@Nonnull AbstractCommand command) {
        commands.remove(command);
    }

    /** Runs {@code line} as typed at the server console. */
    public void runConsole(@Nonnull String line) {
        run(CONSOLE, line);
    }

    /** Runs {@code line} as typed in chat by {@code player}. */
    public void runAsPlayer(@Nonnull PlayerRef player, @Nonnull String line) {
        run(player, line);
    }

    private void run(@Nonnull CommandSender sender, @Nonnull String line) {
        List<String> words = split(line.strip().startsWith("/") ? line.strip().substring(1) : line);
        if (words.isEmpty()) {
            return;
        }
        AbstractCommand command = find(commands, words.getFirst());
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + words.getFirst()));
            return;
        }
        String path = words.getFirst().toLowerCase();
        int i = 1;
        if (!permitted(sender, command)) {
            return;
        }
        while (i < words.size()) {
            AbstractCommand sub = find(command.subCommands(), words.get(i));
            if (sub == null) {
                break;
            }
            command = sub;
            path += " " + sub.name();
            i++;
            if (!permitted(sender, command)) {
                return;
            }
        }

        List<String> positional = new ArrayList<>();
        List<String[]> options = new ArrayList<>();
        for (; i < words.size(); i++) {
            String w = words.get(i);
            if (w.startsWith("--") && w.length() > 2) {
                if (i + 1 >= words.size()) {
                    sender.sendMessage(Message.raw("Missing value for " + w + "."));
                    return;
                }
                options.add(new String[]{w.substring(2), words.get(++i)});
            } else {
                positional.add(w);
            }
        }

        AbstractCommand chosen = null;
        List<AbstractCommand> forms = new ArrayList<>();
        forms.add(command);
        forms.addAll(command.usageVariants());
        for (AbstractCommand form : forms) {
            if (form.requiredArgs().size() == positional.size()) {
                chosen = form;
                break;
            }
        }
        if (chosen == null) {
            StringBuilder usage = new StringBuilder("Wrong number of arguments. Usage:");
            for (AbstractCommand form : forms) {
                usage.append("\n  /").append(usage(path, form));
            }
            if (!command.subCommands().isEmpty()) {
                usage.append("\n  sub-commands:");
                for (AbstractCommand sub : command.subCommands()) {
                    usage.append(' ').append(sub.name());
                }
            }
            sender.sendMessage(Message.raw(usage.toString()));
            return;
        }
        if (chosen != command && !permitted(sender, chosen)) {
            return;
        }

        Map<Argument<?>, Object> values = new HashMap<>();
        try {
            for (int k = 0; k < positional.size(); k++) {
                RequiredArg<?> arg = chosen.requiredArgs().get(k);
                values.put(arg, arg.getType().parse(positional.get(k)));
            }
            for (String[] option : options) {
                OptionalArg<?> arg = null;
                for (OptionalArg<?> o : chosen.optionalArgs()) {
                    if (o.getName().equalsIgnoreCase(option[0])) {
                        arg = o;
                    }
                }
                if (arg == null) {
                    sender.sendMessage(Message.raw("Unknown option --" + option[0] + ". Usage: /" + usage(path, chosen)));
                    return;
                }
                values.put(arg, arg.getType().parse(option[1]));
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(Message.raw(e.getMessage()));
            return;
        }

        CommandContext context = new CommandContext(sender, values);
        try {
            CompletableFuture<Void> future = chosen.execute(context);
            if (future != null) {
                future.whenComplete((v, error) -> {
                    if (error != null) {
                        failed(sender, line, error);
                    }
                });
            }
        } catch (RuntimeException e) {
            failed(sender, line, e);
        }
    }

    private static void failed(@Nonnull CommandSender sender, @Nonnull String line, @Nonnull Throwable error) {
        System.err.println("[host] command '" + line + "' failed:");
        error.printStackTrace();
        sender.sendMessage(Message.raw("An error occurred while running the command."));
    }

    private static boolean permitted(@Nonnull CommandSender sender, @Nonnull AbstractCommand command) {
        String node = command.permission();
        if (node == null || sender.hasPermission(node)) {
            return true;
        }
        sender.sendMessage(Message.raw("You do not have permission to use this command."));
        return false;
    }

    @Nullable
    private static AbstractCommand find(@Nonnull List<AbstractCommand> list, @Nonnull String word) {
        for (AbstractCommand c : list) {
            if (c.matches(word)) {
                return c;
            }
        }
        return null;
    }

    @Nonnull
    private static String usage(@Nonnull String path, @Nonnull AbstractCommand form) {
        StringBuilder sb = new StringBuilder(path);
        for (RequiredArg<?> arg : form.requiredArgs()) {
            sb.append(" <").append(arg.getName()).append('>');
        }
        for (OptionalArg<?> arg : form.optionalArgs()) {
            sb.append(" [--").append(arg.getName()).append(" <").append(arg.getType().getName()).append(">]");
        }
        return sb.toString();
    }

    /** Splits on blanks; a double-quoted part is one word. */
    @Nonnull
    private static List<String> split(@Nonnull String line) {
        List<String> out = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    out.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            out.add(word.toString());
        }
        return out;
    }
}
