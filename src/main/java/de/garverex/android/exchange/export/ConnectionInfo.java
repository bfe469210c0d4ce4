/*
 * Plain mutable holder for an admin ID, a connection ID and a connection UUID; the photo export
 * code reads these values when it rewrites folder paths and uploads files.
 */
package de.garverex.android.exchange.export;

public class ConnectionInfo {

	private int adminID;
	private int connID;
	private String connUUID;

	public int getAdminID() {
		return adminID;
	}

	public int getConnID() {
		return connID;
	}

	public String getConnUUID() {
		return connUUID;
	}

	public void setAdminID(int value) {
		adminID = value;
	}

	public void setConnID(int value) {
		connID = value;
	}

	public void setConnUUID(String value) {
		connUUID = value;
	}
}
