/*
 * Development runtime that reports an IDE run and finds its install folders from the
 * install-directory system property, falling back to the working directory. The bin, cubes,
 * mdxQueries and plugins folders are resolved under that directory through
 * CdVFileSystem.assertDirectory. The UI and help folders are looked up at fixed relative or
 * absolute paths and throw when not found.
 */
package rallemex.iccube.runtime;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.fs.CdVFileSystem;

import java.io.File;

public class OlapIdeaRuntime extends OlapDevelopmentRuntime {
    @Override
    public boolean isIDEA() {
        return true;
    }

    @Override
    public File getInstallDirectory() {
        // When the property is set, its directory must exist or a CdRuntimeException is thrown;
        // when unset, the relative path "." is returned without a check.
        String install = System.getProperty("icCube.dev.install");
        if (null != install) {
            File directory = new File(install);
            if (!directory.exists()) {
                throw new CdRuntimeException("Could not found install directory: [" + install + "] does not exist!");
            }
            return directory;
        }
        return new File(".");
    }

    @Override
    public File getInstallBinDirectory() {
        return CdVFileSystem.assertDirectory("install-bin", new File(getInstallDirectory(), "/etc/olap/bin"));
    }

    @Override
    public File getInstallCubesDirectory() {
        return CdVFileSystem.assertDirectory("install-cubes", new File(getInstallDirectory(), "/etc/olap/cubes"));
    }

    @Override
    public File getInstallMdxQueriesDirectory() {
        return CdVFileSystem.assertDirectory("install-mdxQueries", new File(getInstallDirectory(), "/etc/olap/mdxQueries"));
    }

    @Override
    public File getInstallPluginsDirectory() {
        // The empty child path makes the plugins folder the install directory itself.
        return CdVFileSystem.assertDirectory("install-plugins", new File(getInstallDirectory(), ""));
    }

    @Override
    public File getInstallUxDirectory() {
        // Resolved as a sibling of the install directory, so a built dist folder must exist there
        // or this throws.
        File build = new File(getInstallDirectory(), "../icCubeServerUI/dist");
        if (build.exists() && build.isDirectory()) {
            return build;
        }
        throw new RuntimeException("Missing icCubeServerUI directory!");
    }

    @Override
    public File getInstallHelpDirectory() {
        // The path is chosen by isLinux, then isDad; when neither holds, a RuntimeException is
        // thrown.
        if (isLinux()) {
            return new File("/home/jdoe/icCube/src/icCubeServer/solutions/ic3-kit/build/release/all-setup/help-ng");
        }
        if (isDad()) {
            return new File("/Users/asmith/Development/icCubeServer/solutions/ic3-kit/build/release/help-website-ng");
        }
        throw new RuntimeException("OUCH!");
    }

    @Override
    public boolean requiresLoginPage() {
        return false;
    }

    @Override
    public File getWebDashboardsKit() {
        return new File("/home/jdoe/icCube/src/icCubeDashboards/kit-v8.4.6.zip");
    }
}
