// Stand-in of the controller SDK type BuildData, written from the program's calls.
package com.hp.sdn.version;

/** The controller's build, shown as version text in the program's UI. */
public final class BuildData {
    private static final BuildData CURRENT = new BuildData("1.0.0-stand-in");

    private final String version;

    private BuildData(String version) {
        this.version = version;
    }

    public static BuildData getCurrentBuild() {
        return CURRENT;
    }

    @Override
    public String toString() {
        return version;
    }
}
