/*
 * Holds whether tilt data is available plus its status string, compared by value: two instances
 * are equal when both fields match, null statuses count as equal, and hashCode uses the same
 * fields.
 */
package app.gnss;

import java.util.Objects;

public class TiltStatus {
    public boolean available;
    public String tiltStatus;

    public TiltStatus(boolean available, String tiltStatus) {
        this.available = available;
        this.tiltStatus = tiltStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TiltStatus that = (TiltStatus) o;

        return available == that.available && Objects.equals(tiltStatus, that.tiltStatus);
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(available);
        result = 31 * result + (tiltStatus != null ? tiltStatus.hashCode() : 0);
        return result;
    }
}
