/*
 * STAND-IN for the .NET side of the bridge (not the product's code): registers a folder where the
 * assembly of a short name is looked for.
 */
package SicsClrController.SupportingLibs;

import clrstandin.ClrEngine;

public class DependencyPathsHelper {

    public DependencyPathsHelper(String assemblyName, String path, boolean enabled) {
        ClrEngine.registerDependencyPath(assemblyName, path);
    }
}
