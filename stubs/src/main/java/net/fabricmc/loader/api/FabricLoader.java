// Stand-in for Fabric Loader: the config folder is run/config under the working folder, or the
// folder the system property standin.configDir names. Not Fabric's code.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Path.of(System.getProperty("standin.configDir", "run/config")); }
}
