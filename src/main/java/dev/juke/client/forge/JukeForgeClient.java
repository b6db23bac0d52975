package dev.juke.client.forge;

import dev.juke.client.JukeClient;
import dev.juke.client.platform.ClientPlatform;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Client-only Forge entry. */
public final class JukeForgeClient {
  private JukeForgeClient() {}

  /** Initializes Forge-only client services and then common client behavior. */
  public static void initialize(final FMLJavaModLoadingContext context) {
    // Forge-only services are bootstrapped before the common client code runs, so they are ready
    // when it starts.
    ClientPlatform.bootstrap(context);
    JukeClient.initialize();
  }
}
