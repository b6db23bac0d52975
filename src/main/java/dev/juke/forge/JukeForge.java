package dev.juke.forge;

import dev.juke.Juke;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Forge entrypoint that loads the present side. */
@Mod("juke")
public final class JukeForge {
  /**
   * The client class is named by string so this class never links it directly, which keeps it off
   * the dedicated server.
   */
  private static final String CLIENT_ENTRY = "dev.juke.client.forge.JukeForgeClient";

  /** Starts common Juke behavior and loads client code only on the client dist. */
  public JukeForge(final FMLJavaModLoadingContext context) {
    Juke.initialize();
    if (FMLEnvironment.dist.isClient()) {
      try {
        Class.forName(CLIENT_ENTRY)
            .getMethod("initialize", FMLJavaModLoadingContext.class)
            .invoke(null, context);
      } catch (final ReflectiveOperationException exception) {
        // A missing or failing client entry stops the mod from loading instead of leaving the
        // client half-initialized.
        throw new IllegalStateException("Could not start the client side of Juke!", exception);
      }
    }
  }
}
