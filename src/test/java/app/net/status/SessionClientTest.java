/*
 * Tests the session lifecycle against the WebGisTest server. Login stores user details in the
 * default preferences and starts a keep-alive. An expired session is renewed once without the
 * caller noticing, and logout invalidates the old session.
 */
package app.net.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.feature2.ExchangeClient;
import app.layer.LayerException;
import app.remote.ServiceRegistry;
import app.util.ConnectionManager;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import stubs.webgis.WebGisTest;

/** Login, keep-alive, the silent re-login on 401 and logout against the stand-in. */
public class SessionClientTest extends WebGisTest {

	@Test
	public void loginWritesUserInfoAndKeepsAlive() throws Exception {
		ConnectionManager.getInstance().loginOnline(context, -200);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals(100, prefs.getInt("de.garverex.pref.conn.adminid", -1));
		assertEquals("demo", prefs.getString("de.garverex.pref.conn.usr_name", null));
		assertEquals("Dora", prefs.getString("de.garverex.pref.conn.usr_first_name", null));
		assertTrue(prefs.getBoolean(context.getString(de.garverex.android.map.R.string.PREF_ALLOW_HITARGET), false));
		assertEquals("locations", prefs.getString("de.garverex.pref.conn.module_map_mode", null));
		// the keep-alive thread calls at once; the stand-in records it only with a live session cookie
		long until = System.currentTimeMillis() + 10000;
		while (!server.calls().contains("http-login.session_keepalive") && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		assertTrue(server.calls().contains("http-login.session_keepalive"));
	}

	@Test
	public void expiredSessionLogsInOnceAndRetries() {
		SessionClient session = login();
		server.expireSessions();

		assertEquals(1, new ExchangeClient(session, MODULE, STRUCT, "1.0").getFeatureCount(session, roads()));
		// There are two logins: the one from login() and the single silent re-login after the 401,
		// after which the call still returns the count.
		assertEquals(2, Collections.frequency(server.calls(), "http-login.login_user"));
	}

	@Test
	public void logoutEndsServerSession() {
		SessionClient session = login();
		ConnectionManager.getInstance().logout();

		assertFalse(ConnectionManager.getInstance().isLoggedIn());
		assertTrue(server.calls().contains("http-login.logout"));
		try {
			// Reusing the old session afterwards must fail with a LayerException whose message
			// carries the 401.
			session.execute(ServiceRegistry.loginService.invoke("session_keepalive", new HashMap<>()), false);
			fail("the old session was still accepted");
		} catch (LayerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}
}
