/*
 * Holds this app's C2D_MESSAGE permission name as a string constant.
 */
package za.co.evmevex.bullhorn_android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "za.co.evmevex.bullhorn_android.chubb.permission.C2D_MESSAGE";
    }
}
