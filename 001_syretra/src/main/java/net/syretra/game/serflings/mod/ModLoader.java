/*
 * Loads mods from each regular file in a directory. Every file gets its own class loader, and
 * ServiceLoader finds the Mod implementations inside it. Each mod that passes initMod is returned.
 * The loaders accumulate in a static list shared across calls.
 */
package net.syretra.game.serflings.mod;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import net.syretra.game.serflings.api.mod.Mod;

public final class ModLoader {

    private static final ConsoleModContext context = new ConsoleModContext();

    // Class loaders are kept so that loaded mods stay usable
    private static final ArrayList loaders = new ArrayList();

    private static boolean initMod(Mod mod) {
        try {
            // Mods asking for an API newer than 1 are rejected before onLoad runs.
            if (mod.getApiVersion() > 1)
                return false;
            mod.onLoad(context);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static List loadMods(File dir) {
        List mods = new ArrayList();
        File[] files;
        // listFiles gives null when dir is not a readable directory, so an empty list is returned.
        if ((files = dir.listFiles(File::isFile)) == null)
            return mods;
        for (File file : files)
            try {
                // The parent is this class's loader, so Mod resolves to the same type the host
                // uses.
                URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, ModLoader.class.getClassLoader());
                loaders.add(loader);
                Iterator<Mod> iterator = ServiceLoader.load(Mod.class, loader).iterator();
                try {
                    while (iterator.hasNext()) {
                        // Failures are swallowed per mod and per file, so one broken file or
                        // provider does not stop the rest from loading.
                        try {
                            Mod mod = iterator.next();
                            if (initMod(mod))
                                mods.add(mod);
                        } catch (Throwable e) {}
                    }
                } catch (Throwable e) {}
            } catch (Throwable e) {}
        return mods;
    }

}
