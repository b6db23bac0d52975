// Stand-in for Minecraft's EntityArgument, written from Juke's calls; not the game's code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player argument: a player's name, or the selectors {@code @a} (all players), {@code @p} (the
 * player nearest the source) and {@code @s} (the source itself).
 */
public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) {
            throw CommandSyntaxException.of("No player was found");
        }
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return getPlayers(context, name).iterator().next();
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            token = "@" + reader.readUnquotedString();
            // Only @a, @p and @s pass here, and nothing after the selector type is read, unlike
            // the game's parser, which also takes @r and @e and bracketed filters such as
            // [limit=1].
            if (!token.equals("@a") && !token.equals("@p") && !token.equals("@s")) {
                reader.setCursor(start);
                throw CommandSyntaxException.of("Unknown selector type '" + token + "'");
            }
        } else {
            token = reader.readUnquotedString();
            if (token.isEmpty()) {
                throw CommandSyntaxException.of("Expected a player name or selector");
            }
        }
        if (single && token.equals("@a")) {
            reader.setCursor(start);
            throw CommandSyntaxException.of("Only one player is allowed, but the provided selector allows more than one");
        }
        return new Selector(token);
    }

    /** A parsed player name or selector, resolved against the source when the command runs. */
    public record Selector(String token) {
        public List<ServerPlayer> find(CommandSourceStack source) {
            List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
            return switch (token) {
                case "@a" -> online;
                case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
                case "@p" -> online.stream()
                        .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                        .map(List::of).orElse(List.of());
                // A bare token is looked up only as a player name in this stub, while the game's
                // parser also accepts a UUID.
                default -> {
                    ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(token);
                    yield named == null ? List.of() : List.of(named);
                }
            };
        }
    }
}
