/*
 * Builds the /juke Brigadier command tree for one GameServer, and every command body calls that
 * instance to do the actual work. The root is gated per source: while games.requireOpToPlay() is
 * true only gamemasters see /juke at all. Otherwise anyone gets the bare menu, duel and lobby
 * commands, while menu, help, play, stop, osu and reload each need gamemaster. Most bodies run
 * through refusing, so an IllegalArgumentException from the server becomes a command failure. The
 * osu install command downloads off the server thread and then hops back via the server's executor
 * to reload songs and reply.
 */
package dev.juke.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.juke.importer.OsuSetManager;
import dev.juke.platform.Perms;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /juke} command tree. Every command body calls back into the
 * {@link GameServer} instance it was built for; nothing here keeps state of
 * its own.
 */
final class GameCommands {
    /**
     * A command body that may throw CommandSyntaxException, which lets refusing wrap lambdas that
     * call getPlayerOrException or EntityArgument getters.
     */
    @FunctionalInterface
    private interface Body {
        /**
         * @return the Brigadier result of the executed command.
         * @throws CommandSyntaxException when the command fails.
         */
        int run() throws CommandSyntaxException;
    }

    /**
     * Never instantiated; the class is used only through its static register.
     */
    private GameCommands() {
    }

    /**
     * Each lambda registered here captures games, so the commands always act on the GameServer
     * passed in at registration.
     */
    static void register(GameServer games, CommandDispatcher<CommandSourceStack> dispatcher) {
        // Read once at registration; the install and remove lambdas below use this captured
        // reference.
        OsuSetManager osuSets = games.osuSets;
        // Subcommands without their own requires (bare, duel, lobby) inherit only this root check.
        dispatcher.register(Commands.literal("juke")
                .requires(source -> !games.requireOpToPlay() || Perms.gamemaster(source))
                // Bare command opens the menu for the calling player.
                .executes(ctx -> refusing(() -> games.openMenu(List.of(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("menu")
                        .requires(source -> Perms.gamemaster(source))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(ctx -> refusing(() -> {
                                    // Whatever openMenu returns is both the count shown in
                                    // feedback and the command's result.
                                    int count = games.openMenu(EntityArgument.getPlayers(ctx, "players"));
                                    // The true flag also broadcasts the feedback to other
                                    // operators, unlike the false used for lobby, help and reload
                                    // replies.
                                    ctx.getSource().sendSuccess(() -> Component.translatable("command.juke.menu.openedFor", count), true);
                                    return count;
                                }))))
                // Direct challenge: opens the duel selector against the named player.
                .then(Commands.literal("duel")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> refusing(() -> games.openDuelSelector(
                                        ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("lobby")
                        .then(Commands.literal("create")
                                .executes(ctx -> refusing(() -> {
                                    games.createLobby(ctx.getSource().getPlayerOrException());
                                    // createLobby's outcome is not used here, so any call that
                                    // does not throw counts as success 1.
                                    return 1;
                                })))
                        .then(Commands.literal("join")
                                .then(Commands.argument("code", StringArgumentType.word())
                                        .executes(ctx -> refusing(() -> {
                                            // The code is taken as a single word argument and
                                            // passed to joinLobby unchanged; rejecting it is up to
                                            // the server.
                                            games.joinLobby(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "code"));
                                            return 1;
                                        }))))
                        .then(Commands.literal("leave")
                                .executes(ctx -> {
                                    // Not wrapped in refusing, so an IllegalArgumentException from
                                    // leaveLobby is not converted into a refusal message here.
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // Membership is checked first so a player outside any lobby
                                    // gets the notIn failure before leaveLobby is ever called.
                                    if (!games.inLobby(player.getUUID())) {
                                        throw new SimpleCommandExceptionType(Component.translatable("command.juke.lobby.notIn")).create();
                                    }
                                    games.leaveLobby(player);
                                    ctx.getSource().sendSuccess(() -> Component.translatable("command.juke.lobby.left"), false);
                                    return 1;
                                })))
                .then(Commands.literal("help")
                        .requires(source -> Perms.gamemaster(source))
                        .executes(ctx -> {
                            ctx.getSource().sendSuccess(() -> Component.translatable("command.juke.help"), false);
                            return 1;
                        }))
                .then(Commands.literal("play")
                        .requires(source -> Perms.gamemaster(source))
                        .then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("song", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions list each loaded chart id but do not
                                            // restrict input; any word reaches games.start, which
                                            // decides.
                                            games.library.songs().forEach(song -> builder.suggest(song.chart().id()));
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> refusing(() -> {
                                            // The number start returns becomes the command result
                                            // and the count in the preparing message.
                                            int started = games.start(
                                                    EntityArgument.getPlayers(ctx, "players"),
                                                    StringArgumentType.getString(ctx, "song"));
                                            ctx.getSource().sendSuccess(() -> Component.translatable("command.juke.play.preparing", started), true);
                                            return started;
                                        })))))
                .then(Commands.literal("stop")
                        .requires(source -> Perms.gamemaster(source))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(ctx -> games.stop(EntityArgument.getPlayers(ctx, "players")))))
                .then(Commands.literal("osu")
                        .requires(source -> Perms.gamemaster(source))
                        .then(Commands.literal("install")
                                .then(Commands.argument("setId", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            // integer(1) makes Brigadier reject set ids below 1
                                            // before this body runs.
                                            int setId = IntegerArgumentType.getInteger(ctx, "setId");
                                            CommandSourceStack source = ctx.getSource();
                                            source.sendSuccess(() -> Component.translatable("command.juke.osu.downloading", setId), true);
                                            // The install runs on the common ForkJoinPool, so the
                                            // command returns 1 at once, before the download
                                            // finishes or fails.
                                            CompletableFuture.runAsync(() -> {
                                                try {
                                                    OsuSetManager.InstallResult result = osuSets.install(setId);
                                                    // Reloading and replying are queued back onto the
                                                    // server thread, so song reloads never run on the
                                                    // worker.
                                                    source.getServer().execute(() -> {
                                                        try {
                                                            games.reloadSongs();
                                                            source.sendSuccess(() -> Component.translatable("command.juke.osu.installed", setId, result.output()), true);
                                                        } catch (Exception reloadEx) {
                                                            // Reached only after install succeeded, so this
                                                            // failure means the set is installed but the reload
                                                            // threw.
                                                            source.sendFailure(Component.translatable("command.juke.osu.installedReloadFailed", reloadEx.getMessage()));
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    // Install failures are also reported from the server
                                                    // thread, carrying the exception message.
                                                    source.getServer().execute(() -> source.sendFailure(Component.translatable("command.juke.osu.installFailed", setId, ex.getMessage())));
                                                }
                                            });
                                            return 1;
                                        })))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("setId", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            int setId = IntegerArgumentType.getInteger(ctx, "setId");
                                            try {
                                                // Unlike install, removal and reload run
                                                // synchronously here; the number of removed files is
                                                // the command result.
                                                OsuSetManager.RemovalResult result = osuSets.remove(setId);
                                                games.reloadSongs();
                                                ctx.getSource().sendSuccess(() -> Component.translatable("command.juke.osu.removed", setId, result.files(), result.trash()), true);
                                                return result.files();
                                            } catch (Exception ex) {
                                                // Any exception from removal or reload surfaces as
                                                // one removeFailed command error with its message.
                                                throw new SimpleCommandExceptionType(
                                                        Component.translatable("command.juke.osu.removeFailed", ex.getMessage())).create();
                                            }
                                        }))))
                .then(Commands.literal("reload")
                        .requires(source -> Perms.gamemaster(source))
                        .executes(ctx -> {
                            try {
                                games.reloadSongs();
                                // Skipped counts library errors after the reload: 0 gives the
                                // plain done message, 2 gives doneWithSkipped with 2.
                                int skipped = games.library.errors().size();
                                Component result = skipped == 0
                                        ? Component.translatable("command.juke.reload.done")
                                        : Component.translatable("command.juke.reload.doneWithSkipped", skipped);
                                // result is effectively final, which lets the feedback supplier
                                // capture it.
                                ctx.getSource().sendSuccess(() -> result, false);
                                return 1;
                            } catch (Exception ex) {
                                throw new SimpleCommandExceptionType(
                                        Component.translatable("command.juke.reload.failed", ex.getMessage())).create();
                            }
                        })));
    }

    /**
     * Runs a command body, turning a refusal ({@link IllegalArgumentException})
     * into a command failure carrying the refusal's message; any other
     * exception propagates unchanged.
     */
    private static int refusing(Body body) throws CommandSyntaxException {
        // Exceptions other than IllegalArgumentException, including CommandSyntaxException, pass
        // through untouched.
        try {
            return body.run();
        } catch (IllegalArgumentException refused) {
            // Refusal.of classifies the exception, and its component becomes the failure text the
            // player sees.
            throw new SimpleCommandExceptionType(Refusal.of(refused).component()).create();
        }
    }
}
