/*
 * Talks to a remote web service over HTTP, sending each named request to the service URL plus
 * "service/<service>/<name>" and turning failures into LayerException. sendRequest is the shared
 * path for every call. On a 401 with retry enabled, one thread logs in again under a static lock
 * while the others wait for it and then repeat their request. login caches the credentials on its
 * first call and reuses them afterwards. With a context it also stores user details in
 * preferences, restarts the keep-alive thread, queries get_user_info and persists the
 * configuration.
 */
package app.net.status;

import app.cache.ModuleParams;

import app.remote.BaseApiClient;
import app.remote.ConnectionParams;
import app.remote.ServiceClientSupport;
import app.remote.ServiceRegistry;
import app.remote.ServiceRequest;

import app.util.AppVersions;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import de.garverex.android.exchange.export.ConnectionInfo;
import de.garverex.android.module.Module;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.AuthSchemeBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.CloseableHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ObjectUtils;

import app.auth.AdminAuthException;
import app.layer.LayerException;
import app.basemap.BaseMapFinder;
import app.mode.ModuleMapMode;
import params.ParamBuilder;
import logging.Logger;
import de.garverex.android.map.R;

public class SessionClient extends BaseApiClient {
	/**
	 * Filled once by the first successful-argument login and reused by every later login,
	 * including the automatic relogin that passes null parameters.
	 */
	private final Map<String, Object> loginParams = new HashMap<String, Object>();
	private String servicePath = "/webgis/";
	private String baseUrl = "http://www.someurl.com";
	private CloseableHttpClient httpClient;
	private Map<String, Object> userInfo = null;
	/**
	 * Both locks and loggedIn are static, so all clients share one relogin protocol.
	 */
	private static final Lock reLoginLock = new ReentrantLock();
	private static final Lock loginLock = new ReentrantLock();
	private static volatile boolean loggedIn = false;
	private LoginData loginData = new LoginData();

	private KeepAliveThread keepAliveThread;

	public SessionClient(String baseUrl) {
		this.baseUrl = baseUrl;
		httpClient = ServiceClientSupport.createHttpClient(8, 16);
	}

	private ServiceRequest<?> sendRequest(ServiceRequest<?> serviceRequest, boolean retryUnauthorized, boolean inlineCall) {
		if(!inlineCall)
		{
			// Locking and unlocking at once acts as a gate: non-inline calls wait here while a
			// relogin holds loginLock.
			loginLock.lock();
			loginLock.unlock();
		}

		try {
			String url = getServiceUrl() + String.format("service/%s/%s", serviceRequest.getServiceName(), serviceRequest.getName());
			HttpResponse response = ServiceClientSupport.executeServiceRequest(httpClient, serviceRequest, url);
			int result = response.getStatusLine().getStatusCode();
			// Any status other than 200 is an error; only a 401 with retry enabled gets a second
			// chance.
			if (result != 200) {
				if (result == 401 && retryUnauthorized) {
					// only the thread holding the lock logs in again, the others wait for it
					boolean locked = reLoginLock.tryLock();

					if (!locked) {
						try {
							// Threads that lose wait up to 13 seconds for the winner to finish,
							// and only use the lock as a signal, releasing it right away. If they
							// are interrupted, locked stays false and the request fails.
							locked = reLoginLock.tryLock(13, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							Logger.warn("interrupted while try lock for " + serviceRequest.getServiceName() + "." + serviceRequest.getName());
						} finally {
							if (locked) reLoginLock.unlock();
						}
					} else {
						try {
							// Cleared first, so a waiting thread that gets the lock after a failed
							// login sees false and does not retry.
							loggedIn = false;
							loginLock.lock();
							// The null name and password make login take the anonymous path. It
							// then reuses the cached loginParams and skips the gate this thread
							// already holds. Without a context, preferences and the keep-alive
							// thread stay untouched.
							this.login(null, new ConnectionParams(null, null, null, null, null, 0, null, null, null, null));
							loggedIn = true;
						} finally {
							loginLock.unlock();
							reLoginLock.unlock();
						}
					}

					if (locked && loggedIn) {
						// The retry runs with retry off, so a second 401 ends in an error instead
						// of looping.
						return execute(serviceRequest, false);
					} else {
						throwError(serviceRequest, response);
					}
				} else {
					throwError(serviceRequest, response);
				}
			}
			return serviceRequest;
		} catch (LayerException se) {
			// LayerException passes through unchanged; any other exception is wrapped with the
			// service and request name.
			throw se;
		} catch (Exception e) {
			throw new LayerException("Error at " + serviceRequest.getServiceName() + "." + serviceRequest.getName() + ": " + e.getMessage(), e);
		}
	}

	private static NetworkInfo activeNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo activeNetworkInfo = activeNetworkInfo(context);
		// False when there is no active network or it is not connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private void throwError(ServiceRequest<?> serviceRequest, HttpResponse response) throws LayerException {
		String msg = "Error at " + serviceRequest.getServiceName() + "." + serviceRequest.getName() + ": " + response.getStatusLine().toString();

		NameValuePair header = response.getFirstHeader("error");
		if (header != null && header.getValue() != null) {
			// The server's "error" header, when present, is appended after the status line.
			msg += " - " + header.getValue();
        }

		throw new LayerException(msg);
	}

	public void configureProxy(Context context) {
		String key = loginData.getComponentKey();
		String password = loginData.getPwdAdmin();

		HttpHost proxy = null;
		// With LDAP set, the component key becomes the proxy host and the device id its port;
		// otherwise a null proxy is passed. The password is passed in both cases.
		if (loginData.isLdap()) {
			proxy = new HttpHost(key, loginData.getDeviceId());
		}

		ServiceClientSupport.setProxy2(proxy, password);
	}

	public void login(Context context, ConnectionParams params) throws LayerException {
		boolean anonymous = params.getName() == null || params.getPassword() == null;
		// Credentials are collected only while the cache is empty; once filled, params are ignored
		// apart from deciding the anonymous flag.
		if (loginParams.isEmpty()) {
			if (anonymous) {
				throw new LayerException("no login data!");
			}

			loginParams.put("name", params.getName());
			loginParams.put("subuser_name", params.getSubuserName());
			loginParams.put("pwd", params.getPassword());
			loginParams.put("pwd_admin", params.getAdminPassword());
			loginParams.put("client_version", AppVersions.getVersionCode(context));
			loginParams.put("client_ismobile", true);
			loginParams.put("device_id", params.getDeviceId());
			loginParams.put("component_key", params.getComponentKey());

			// pwd_ldap is sent only when non-empty.
			if (params.getLdapPassword() != null && params.getLdapPassword().length() > 0) {
				loginParams.put("pwd_ldap", params.getLdapPassword());
			}

			loginParams.put("clientmachinecode", params.getMachineCode());
			loginParams.put("clientmachinename", params.getMachineName());
			loginParams.put("clientmachineos", params.getMachineOs());
		}

		ServiceRequest<Map<String, Object>> login = ServiceRegistry.loginService.invoke("login_user", loginParams);

		if (context != null) {
			configureProxy(context);
		}

		// Retry is off here, so a 401 during login cannot start another relogin.
		sendRequest(login, false, anonymous);
		userInfo = login.getResult();

		if (userInfo == null) {
			throw new LayerException("Keine Benutzerinformationen vorhanden.");
		} else if (userInfo.containsKey("error")) {
			String errorText = ObjectUtils.toString(userInfo.get("error"));
			if (AdminAuthException.ERROR_NUMBER.equals(userInfo.get("error_number"))) {
				throw new AdminAuthException(errorText);
			} else {
				throw new LayerException(errorText);
			}
		} else {
			Logger.debug("logged in user " + loginParams.get("name"));
		}
		// Only calls with a context store user data and start keep-alive, so the automatic relogin
		// with a null context changes none of this.
		if (context != null) {
			// A missing usr_admin_id is stored as -1.
			int adminId = (int) (userInfo.get("usr_admin_id") == null ? -1 : userInfo.get("usr_admin_id"));

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        sp.edit().putInt("de.garverex.pref.conn.adminid", adminId).apply();
                        sp.edit().putString("de.garverex.pref.conn.usr_name", (String) userInfo.get("usr_name"))
                                .apply();
                        sp.edit().putString("de.garverex.pref.conn.usr_first_name", (String) userInfo.get("usr_first_name"))
                                .apply();
                        sp.edit().putBoolean("de.garverex.pref.conn.usr_has_module_error",
                                (Boolean) userInfo.get("usr_has_mod_error")).apply();

			// The previous keep-alive thread is interrupted so that one session does not end up
			// with several threads running.
			if (keepAliveThread != null) {
				keepAliveThread.interrupt();
			}

			keepAliveThread = new KeepAliveThread(context.getApplicationContext(), this);
			keepAliveThread.start();

			try {
				ServiceRequest<Map<String, Object>> serviceRequest1 = ServiceRegistry.loginService.invoke("get_user_info", loginParams);
				sendRequest(serviceRequest1, false, anonymous);

				Map<String, Object> result = serviceRequest1.getResult();
				// If the result lacks usr_allow_hitarget, the stored preference is left as it was.
				// If the call fails, it is set to false below.
				if (result.containsKey("usr_allow_hitarget")) {
					userInfo.put("usr_allow_hitarget", result.get("usr_allow_hitarget"));
					sp.edit().putBoolean(context.getString(R.string.PREF_ALLOW_HITARGET),
							(Boolean) userInfo.get("usr_allow_hitarget")).apply();
				}
			} catch (Exception e) {
				Logger.warn("Method '" + "usr_allow_hitarget" + "' not found on server.");
				sp.edit().putBoolean(context.getString(R.string.PREF_ALLOW_HITARGET), false).apply();
			}

			persistConfig(context);
		}
	}

	public void logout() {
		// State is cleared and keep-alive stopped before the logout request. That request runs
		// with retry off, so a 401 does not log in again.
		loggedIn = false;
		userInfo = null;

		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
		}

		ServiceRequest<Object> logout = ServiceRegistry.loginService.invoke("logout", new HashMap<String, Object>());
		execute(logout, false);
	}

	public ServiceRequest<?> executeWithRelogin(ServiceRequest<?> serviceRequest) {
		return sendRequest(serviceRequest, true, false);
	}

	public ServiceRequest<?> execute(ServiceRequest<?> request, boolean onlyAuthorized) {
		// The flag goes to sendRequest as the retry-on-401 switch.
		return sendRequest(request, onlyAuthorized, false);
	}

	public HttpResponse executeHttp(HttpUriRequest request, Credentials crds, Boolean credentialsIsPreemptive) throws IOException {

		// Sends a raw request directly with the shared HTTP client instead of through the service
		// URL.
		HttpClientContext ctx = ServiceClientSupport.createContext(request.getURI().getHost());
		if (crds != null) {

			CredentialsProvider credentialsProvider = ctx.getCredentialsProvider();
			// Credentials apply only to the request's own host and port, for any realm and scheme.
			credentialsProvider.setCredentials(new AuthScope(request.getURI().getHost(), request.getURI().getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), crds);
			ctx.setCredentialsProvider(credentialsProvider);

			if (credentialsIsPreemptive) {
				AuthSchemeBase authScheme = null;
				// In preemptive mode an NTLM or Basic scheme is cached for the host, so the first
				// request is sent with authentication instead of waiting for a challenge.
				if (crds instanceof NTCredentials) { authScheme = new NTLMScheme(); } else { authScheme = new BasicScheme(); }
				AuthCache authCache = new BasicAuthCache();
				authCache.put(new HttpHost(request.getURI().getHost(), request.getURI().getPort(), request.getURI().getScheme()), authScheme);
				ctx.setAuthCache(authCache);
			}
		}
		HttpResponse response = httpClient.execute(request, ctx);
		return response;
	}

	public ConnectionInfo getConnInfo(int structKey) throws LayerException {
		BaseMapFinder baseMapFinder = new BaseMapFinder();

		List<Module> result = baseMapFinder.findModules(this, new Integer[]{1});
		if (result.isEmpty()) {
			throw new LayerException("Es konnten keine Modulinformationen ermittelt werden.");
		}

		int connID = 0;
		String connUUID = "0";

		// the first structure with the requested key wins
		search:
		for (Module module : result) {

			for (ModuleParams param : module.getStructures()) {

				// Ties go to the earliest module and structure. If nothing matches, the info
				// carries id 0 and UUID "0", and no error is raised.
				if (param.getStructKey() == structKey) {
					connID = param.getConnectionId();
					connUUID = param.getConnectionUuid();
					break search;
				}
			}
		}

		ConnectionInfo info = new ConnectionInfo();
		info.setConnID(connID);
		info.setConnUUID(connUUID);

		return info;
	}

	@Override
	public String getServiceUrl() {
		// The base URL followed by /webgis/; sendRequest appends "service/<service>/<name>".
		return baseUrl + servicePath;
	}

	public Object getUserInfoValue(String key) {
		// Returns null before a login or after logout.
		if (userInfo == null) return null;

		return userInfo.get(key);
	}
	
	public boolean persistConfig(Context ctx) throws LayerException {
		ParamBuilder pb = new ParamBuilder();
		// The configuration map is built from this client and saved through ModuleMapMode, whose
		// result is returned.
		Map<String, Object> configCopy = pb.build(this);

		return ModuleMapMode.INSTANCE.save(ctx, configCopy);
	}

	public void setLoginData(LoginData loginData) {
		this.loginData = loginData;
	}
}
