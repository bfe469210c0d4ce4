/*
 * Immutable login settings that SessionClient.configureProxy turns into a proxy; the no-argument
 * form means no LDAP, null key and password, and device id 0.
 */
package app.net.status;

public class LoginData {
	private final boolean ldap;
	private final String componentKey;
	private final int deviceId;
	private final String pwdAdmin;

	public LoginData()
	{
		ldap = false;
		componentKey = null;
		deviceId = 0;
		pwdAdmin = null;
	}

	public LoginData(boolean ldap, String componentKey, int deviceId, String pwdAdmin) {
		this.ldap = ldap;
		this.componentKey = componentKey;
		this.deviceId = deviceId;
		this.pwdAdmin = pwdAdmin;
	}

	public String getPwdAdmin() {
		return pwdAdmin;
	}

	public String getComponentKey() {
		return componentKey;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public boolean isLdap() {
		return ldap;
	}
}
