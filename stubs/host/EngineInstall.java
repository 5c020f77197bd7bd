package host;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Host stand-in for the APK installer's extraction of jniLibs: puts the engine stand-ins of the
 * app's assets (stubs/engine) into a nativeLibraryDir under the app's data dir, as libdp.so and
 * libdispatch.so, which the code runs on SDK 29 and later.
 */
public final class EngineInstall {
    private EngineInstall() {
    }

    public static void install(Context context) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        File lib = new File(info.dataDir, "lib");
        lib.mkdirs();
        info.nativeLibraryDir = lib.getPath();
        copy(context, "dp", new File(lib, "libdp.so"));
        copy(context, "dispatch", new File(lib, "libdispatch.so"));
    }

    private static void copy(Context context, String asset, File target) throws IOException {
        try (InputStream in = context.getAssets().open(asset)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        target.setExecutable(true);
    }
}
