/*
 * Saves each player's pose and then places the players in instrument groups behind and beside the
 * admin, oriented by the admin's facing. Each target spot is moved to the nearest standing spot
 * that passes the checks in safe and hazard. If no such spot exists, the player is sent to the
 * admin's own position. restore later teleports players back from the saved poses, either the
 * whole map or one player at a time.
 */
package dev.juke.server;

import dev.juke.game.Instrument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** Places the players around the admin's position before a session and back after it. */
final class TeleportFormation {

    /**
     * An instrument's post relative to the admin: {@code depth} blocks behind them and
     * {@code lateral} blocks along the sideways axis.
     */
    private record Slot(float depth, float lateral) {}

    /**
     * Only these four instruments have slots; larger depth means farther behind the admin.
     */
    private static final Map<Instrument, Slot> BASE_SLOT =
            Map.of(
                    Instrument.VOICE, new Slot(0, 0),
                    Instrument.GUITAR, new Slot(0, 4),
                    Instrument.ELECTRIC_PIANO, new Slot(2, 3),
                    Instrument.DRUMS, new Slot(4, 0));

    /**
     * Members of one group stand 2 blocks apart, centred on the slot.
     */
    private static final float SPACING = 2f;
    /**
     * The search covers a 9 by 9 by 9 cube, 729 positions, around the target.
     */
    private static final int SEARCH_RADIUS = 4;

    private TeleportFormation() {}

    /**
     * Snapshots each player, then places them around the admin by instrument. Unsafe spots in the
     * requested slot are replaced by the nearest safe space within four blocks; when there is none
     * the player goes to the admin's feet.
     */
    static Map<UUID, SavedPose> apply(
            ServerPlayer admin, Collection<ServerPlayer> players, MatchConfig config) {
        // Poses are saved before anyone moves, so they hold the players' original positions.
        var saved = new HashMap<UUID, SavedPose>();
        for (ServerPlayer player : players) {
            Vec3 pos = player.position();
            saved.put(player.getUUID(),
                    new SavedPose(player.level().dimension(), pos.x(), pos.y(), pos.z(),
                            player.getYRot(), player.getXRot()));
        }

        ServerLevel level = admin.level();
        var anchor = admin.position();
        float yaw = admin.getYRot();
        // Forward unit vector from Minecraft's yaw, and the axis perpendicular to it.
        double yawRad = Math.toRadians(yaw);
        // Minecraft yaw 0 faces +z; at yaw 90, forward is (-1, 0) and the sideways axis is (0, 1).
        double fx = -Math.sin(yawRad), fz = Math.cos(yawRad);
        double rx = fz, rz = -fx;

        // An EnumMap, so groups are placed in instrument declaration order.
        var byInstrument = new EnumMap<Instrument, List<ServerPlayer>>(Instrument.class);
        for (ServerPlayer player : players) {
            byInstrument
                    .computeIfAbsent(config.instrumentOf(player.getUUID()), ignored -> new ArrayList<>())
                    .add(player);
        }

        for (var entry : byInstrument.entrySet()) {
            Slot base = BASE_SLOT.get(entry.getKey());
            List<ServerPlayer> group = entry.getValue();
            for (int i = 0; i < group.size(); i++) {
                // Example: three guitarists get lateral 2, 4 and 6; two get 3 and 5.
                float lateral = base.lateral() + (i - (group.size() - 1) / 2f) * SPACING;
                // Subtracting forward times depth puts the slot behind the admin.
                double targetX = anchor.x - fx * base.depth() + rx * lateral;
                double targetZ = anchor.z - fz * base.depth() + rz * lateral;

                // The target takes the admin's height; the search can move it up to four blocks up
                // or down.
                BlockPos safe = findSafe(level, BlockPos.containing(targetX, anchor.y, targetZ));
                if (safe == null) {
                    teleport(group.get(i), level, anchor.x, anchor.y, anchor.z, yaw, 0f);
                } else {
                    // Adding 0.5 centres the player on the block; y is the block's base, where the
                    // feet rest.
                    teleport(group.get(i), level, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, yaw, 0f);
                }
            }
        }
        return saved;
    }

    static void restore(MinecraftServer server, Map<UUID, SavedPose> saved) {
        // Players who are offline are skipped, and their saved poses are not kept anywhere for
        // later.
        for (var entry : saved.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                restore(server, player, entry.getValue());
            }
        }
    }

    static void restore(MinecraftServer server, ServerPlayer player, SavedPose pose) {
        ServerLevel level = server.getLevel(pose.dimension());
        // If the dimension no longer exists, a warning is logged and the player stays where they
        // are.
        if (level == null) {
            LoggerFactory.getLogger("juke")
                    .warn("Cannot return {} to {}: the dimension is gone",
                            player.getName().getString(), pose.dimension());
            return;
        }
        teleport(player, level, pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch());
    }

    private static void teleport(
            ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        // The empty flag set makes every coordinate and angle absolute.
        player.teleportTo(level, x, y, z, Set.of(), yaw, pitch, false);
    }

    /**
     * The nearest safe standing spot within the search radius, vertical distance counting double.
     * Null when there is none.
     */
    private static BlockPos findSafe(ServerLevel level, BlockPos target) {
        BlockPos best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                for (int dy = -SEARCH_RADIUS; dy <= SEARCH_RADIUS; dy++) {
                    // Vertical steps count double, so dy=1 costs 2, the same as dx=1 with dz=1; on
                    // a tie, the first position found in loop order is kept.
                    int dist = dx * dx + dy * dy * 2 + dz * dz;
                    // Skips positions that cannot beat the current best, which avoids reading
                    // their block states.
                    if (dist >= bestDist) {
                        continue;
                    }
                    BlockPos candidate = target.offset(dx, dy, dz);
                    if (safe(level, candidate)) {
                        best = candidate;
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    private static boolean safe(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        BlockPos above = feet.above();
        BlockState belowState = level.getBlockState(below);
        BlockState feetState = level.getBlockState(feet);
        BlockState aboveState = level.getBlockState(above);

        boolean footing =
                !belowState.isAir()
                        && belowState.isFaceSturdy(level, below, Direction.UP)
                        // Footing holding any fluid is refused too.
                        && belowState.getFluidState().isEmpty();
        // Both the feet block and the head block must allow breathing room.
        boolean roomy = !feetState.isSuffocating(level, feet) && !aboveState.isSuffocating(level, above);
        return footing && roomy && !hazard(belowState) && !hazard(feetState) && !hazard(aboveState);
    }

    /**
     * Treats a block as dangerous if it holds lava or carries the fire tag.
     */
    private static boolean hazard(BlockState state) {
        return state.getFluidState().is(Fluids.LAVA)
                || state.is(BlockTags.FIRE);
    }
}
