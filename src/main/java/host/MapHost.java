package host;

/**
 * The map screen as host of work that needs the location permission: it keeps the runnable and
 * runs it once the permission request (request code 4) is answered.
 */
public interface MapHost {

    void deferUntilPermission(Runnable runnable);
}
