package com.mojang.brigadier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The command path the mod's /juke tree rests on: literals, requires, arguments and selectors. */
class CommandDispatcherTest {
    @Test
    void parsesRequirementsArgumentsAndSelectors() throws CommandSyntaxException {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer alice = new ServerPlayer(server, server.overworld(), "Alice");
        ServerPlayer bob = new ServerPlayer(server, server.overworld(), "Bob");
        bob.setPos(100, 64, 0);
        server.getPlayerList().addPlayer(alice);
        server.getPlayerList().addPlayer(bob);
        List<String> ran = new ArrayList<>();
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        dispatcher.register(Commands.literal("juke")
                .then(Commands.literal("lobby").then(Commands.literal("join")
                        .then(Commands.argument("code", StringArgumentType.word()).executes(ctx -> {
                            ran.add("join " + StringArgumentType.getString(ctx, "code"));
                            return 1;
                        }))))
                .then(Commands.literal("osu").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("setId", IntegerArgumentType.integer(1)).executes(ctx -> {
                            ran.add("osu " + IntegerArgumentType.getInteger(ctx, "setId"));
                            return 1;
                        })))
                .then(Commands.literal("stop").then(Commands.argument("players", EntityArgument.players())
                        .executes(ctx -> EntityArgument.getPlayers(ctx, "players").size())))
                .then(Commands.literal("duel").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            ran.add("duel " + EntityArgument.getPlayer(ctx, "player").getScoreboardName());
                            return 1;
                        }))));
        CommandSourceStack asAlice = alice.createCommandSourceStack();
        CommandSourceStack console = server.createCommandSourceStack();

        assertEquals(1, dispatcher.execute("juke lobby join AB12", asAlice));
        assertEquals(1, dispatcher.execute("juke osu 7", console));
        // A branch whose requirement fails is invisible to the source.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("juke osu 7", asAlice));
        CommandSyntaxException low = assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("juke osu 0", console));
        assertEquals("Integer must not be less than 1, found 0", low.getMessage());
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("juke lobby", asAlice));

        assertEquals(2, dispatcher.execute("juke stop @a", console));
        assertEquals(1, dispatcher.execute("juke stop @s", asAlice));
        assertEquals(1, dispatcher.execute("juke stop bob", console));
        dispatcher.execute("juke duel @p", bob.createCommandSourceStack());
        assertEquals("No player was found", assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("juke stop @s", console)).getMessage());
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("juke stop Carol", console));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("juke duel @a", console));
        assertEquals(List.of("join AB12", "osu 7", "duel Bob"), ran);
    }
}
