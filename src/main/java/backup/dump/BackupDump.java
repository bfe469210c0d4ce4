/*
 * Read-only details of one backup dump plus a mutable checked flag.
 */
package backup.dump;

public interface BackupDump {

    long getDateCreated();

    String getName();

    String getType();

    String getUri();

    boolean isChecked();

    void setChecked(boolean checked);
}
