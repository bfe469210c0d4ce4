package host;

/**
 * An Activity that hosts the map and can run work once a runtime permission was granted.
 */
public interface MapHost {
    /**
     * Keeps the runnable until the location permission request (request code 4) is answered and
     * runs it when the permission was granted.
     */
    void deferUntilPermission(Runnable runnable);
}
