/*
 * Replaces the vanilla camera placement with a cinematic orbit around the local player while the
 * performance camera is active. After alignWithEntity runs, juke$frame samples the shot list at
 * the performance clock. It places the eye by azimuth (added to the performance yaw), radius and
 * height around a point on the player's body, pulls it in front of any block in between, and aims
 * it with a sideways framing offset. Drums and the electric piano are framed from further back and
 * with a larger offset. Nothing changes when the camera is inactive or there is no player.
 */
package dev.juke.client.mixin;

import com.mojang.blaze3d.platform.Window;

import dev.juke.client.JukeClient;
import dev.juke.game.Instrument;
import dev.juke.render.CinematicPath;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow protected abstract void setRotation(float yaw, float pitch);
    @Shadow protected abstract void setPosition(Vec3 pos);

    /**
     * Injecting at TAIL lets vanilla place the camera first, then overwrites that placement every
     * frame.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void juke$applyPerformanceCamera(float partialTick, CallbackInfo ci) {
        juke$frame(partialTick);
    }

    @Unique
    private void juke$frame(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (JukeClient.cameraActive() && minecraft.player != null) {
            // The aim point is at 0.68 of the player's box height, e.g. 1.8 tall gives about 1.22
            // above the interpolated feet.
            Vec3 target = minecraft.player.getPosition(partialTick).add(0.0, minecraft.player.getBbHeight() * 0.68, 0.0);
            CinematicPath.Pose pose = resolveShot(JukeClient.performanceSeconds());
            // Shot azimuths are relative to the performance yaw, so the whole orbit turns with it.
            double azimuth = Math.toRadians(JukeClient.performanceYaw() + pose.azimuth());
            Instrument instrument = JukeClient.instrumentOf(minecraft.player.getUUID());
            boolean wideKit = instrument == Instrument.DRUMS || instrument == Instrument.ELECTRIC_PIANO;
            double wideBackoff = wideKit ? WIDE_EXTRA : 0.0;
            double radius = pose.radius() + wideBackoff;
            // Azimuth 0 puts the camera radius blocks toward +z of the target, 90 degrees puts it
            // toward -x.
            Vec3 anchor = target.add(-Math.sin(azimuth) * radius, pose.height(), Math.cos(azimuth) * radius);
            Vec3 position = avoidWall(minecraft, target, anchor);
            Vec3 screenRight = new Vec3(Math.cos(azimuth), 0.0, Math.sin(azimuth));
            double framing = pose.framing();
            if (wideKit) {
                // Shift the aim point sideways so the player sits WIDE_SCREEN_X of the view's
                // half-width off centre, which grows with distance, field of view and aspect.
                double eyeToTarget = Math.hypot(target.x - position.x, target.z - position.z);
                Window window = minecraft.getWindow();
                // Math.max(1, ...) keeps a zero-height window from dividing by zero.
                double aspect = (double) window.getWidth() / Math.max(1, window.getHeight());
                double halfTan = Math.tan(Math.toRadians(minecraft.options.fov().get()) / 2.0);
                // With the eye 6 blocks away, fov 70 and a 16:9 window: 6 * 0.74 * tan(35°) 0.700
                // * 1.778 ≈ 5.53.
                double horizontal = eyeToTarget * WIDE_SCREEN_X * halfTan * aspect;
                // The wide offset can only enlarge the shot's own framing, never shrink it.
                framing = Math.max(framing, horizontal);
            }
            // Aiming at a point moved against screenRight puts the player on the screenRight side
            // of the view.
            Vec3 look = target.subtract(screenRight.scale(framing)).subtract(position);
            // Yaw is 180 when looking toward -z; pitch is positive when the camera sits above the
            // target and looks down.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
            float pitch = (float) Math.toDegrees(Math.atan2(-look.y, Math.sqrt(look.x * look.x + look.z * look.z)));
            setPosition(position);
            setRotation(yaw, pitch);
            return;
        }
    }

    /**
     * Five shots, each a start and an end pose of azimuth degrees, radius, height above the aim
     * point and framing offset.
     */
    @Unique private static final List<CinematicPath.Shot> SHOTS = List.of(
            shot(pose(18.0, 4.6, 0.48, 2.95), pose(30.0, 3.9, 0.68, 2.65)),
            shot(pose(-30.0, 3.8, -0.28, 2.55), pose(-46.0, 3.1, 0.02, 2.2)),
            shot(pose(78.0, 5.2, 1.18, 3.15), pose(98.0, 4.4, 0.88, 2.9)),
            shot(pose(-38.0, 6.2, 0.92, 3.3), pose(-20.0, 5.1, 0.6, 2.95)),
            shot(pose(-21.0, 3.05, 0.18, 2.18), pose(-8.0, 2.55, 0.06, 1.92))
    );
    /**
     * Each shot's length and its blend time, in seconds, both handed to CinematicPath.sample.
     */
    @Unique private static final double SHOT_SECONDS = 6.0;
    @Unique private static final double TRANSITION_SECONDS = 1.2;

    /** Extra camera distance for wide instruments. */
    @Unique private static final double WIDE_EXTRA = 3.0;

    /** Fraction of the view's half-width the player is offset from screen centre for a wide instrument. */
    @Unique private static final double WIDE_SCREEN_X = 0.74;

    @Unique
    private static CinematicPath.Pose resolveShot(double seconds) {
        return CinematicPath.sample(SHOTS, seconds, SHOT_SECONDS, TRANSITION_SECONDS);
    }

    @Unique
    private static Vec3 avoidWall(Minecraft minecraft, Vec3 target, Vec3 anchor) {
        // Casts from the player's aim point to the wanted eye against block collision shapes,
        // ignoring fluids and the player.
        BlockHitResult hit = minecraft.player.level().clip(new ClipContext(
                target,
                anchor,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.player
        ));
        if (hit.getType() == HitResult.Type.MISS) {
            return anchor;
        }
        // On a hit the eye sits 0.25 blocks back from the hit point toward the player, so it stays
        // in front of the wall.
        Vec3 toTarget = target.subtract(hit.getLocation()).normalize();
        return hit.getLocation().add(toTarget.scale(0.25));
    }

    @Unique
    private static CinematicPath.Pose pose(double azimuth, double radius, double height, double framing) {
        return new CinematicPath.Pose(azimuth, radius, height, framing);
    }

    @Unique
    private static CinematicPath.Shot shot(CinematicPath.Pose start, CinematicPath.Pose end) {
        return new CinematicPath.Shot(start, end);
    }
}
