/*
 * Holds the ten login values, all set once in the constructor and only read back through getters.
 * Nothing checks them, so null strings pass through unchanged.
 */
package app.remote;

/**
 * Immutable login parameters handed from ConnectionManager to SessionClient.login.
 */
public final class ConnectionParams {
	private final String name;
	private final String subuserName;
	private final String password;
	private final String adminPassword;
	private final String deviceId;
	/**
	 * The only primitive value, so unlike the strings it can never be null.
	 */
	private final int componentKey;
	/**
	 * Kept apart from password; nothing here derives one from the other.
	 */
	private final String ldapPassword;
	private final String machineCode;
	private final String machineName;
	private final String machineOs;

	/**
	 * The arguments are positional and nine of the ten are strings, so two swapped string
	 * arguments still compile without error.
	 */
	public ConnectionParams(String name, String subuserName, String password, String adminPassword, String deviceId,
			int componentKey, String ldapPassword, String machineCode, String machineName, String machineOs) {
		this.name = name;
		this.subuserName = subuserName;
		this.password = password;
		this.adminPassword = adminPassword;
		this.deviceId = deviceId;
		this.componentKey = componentKey;
		this.ldapPassword = ldapPassword;
		this.machineCode = machineCode;
		this.machineName = machineName;
		this.machineOs = machineOs;
	}

	public String getName() {
		return name;
	}

	public String getSubuserName() {
		return subuserName;
	}

	public String getPassword() {
		return password;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getComponentKey() {
		return componentKey;
	}

	public String getLdapPassword() {
		return ldapPassword;
	}

	public String getMachineCode() {
		return machineCode;
	}

	public String getMachineName() {
		return machineName;
	}

	public String getMachineOs() {
		return machineOs;
	}
}
