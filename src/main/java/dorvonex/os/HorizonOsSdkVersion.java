/*
 * Deprecated shim whose isAtOrAbove simply forwards the version to MetaVrOsSdkVersion.isAtOrAbove.
 */
package dorvonex.os;

import telrevel.os.MetaVrOsSdkVersion;

@Deprecated
public class HorizonOsSdkVersion {
    private HorizonOsSdkVersion() {}

    /**
     * @deprecated Use {@link MetaVrOsSdkVersion#isAtOrAbove(int)} instead.
     */
    @Deprecated
    public static boolean isAtOrAbove(int version) {
        return MetaVrOsSdkVersion.isAtOrAbove(version);
    }
}
