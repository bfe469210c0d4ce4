/*
 * Base class for the server tests. Before each test it builds a WebGisServer with one user,
 * module, structure and table, inserts one row, starts the server and writes the server URL, user
 * and encrypted password into the default shared preferences. After each test it logs out of the
 * ConnectionManager singleton and stops the server. Subclasses use login for a session and roads
 * for feature requests on the seeded table.
 */
package stubs.webgis;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import app.feature2.FeatureRequest;
import app.net.status.SessionClient;
import app.util.ConnectionManager;
import app.util.LegacyDesCipher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Base of the server tests: a seeded stand-in on a free local port, the app's server settings
 * pointed at it (user "demo", module 1038 with the db structure 1018 and a table "roads").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class WebGisTest {

	protected static final int MODULE = 1038;
	protected static final int STRUCT = 1018;

	protected WebGisServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		server = new WebGisServer();
		server.addUser("demo", "Dora", "geheim");
		// The module belongs to the user "demo", which the login below depends on.
		server.addModule("demo", MODULE, "Kataster", false, 1 << 20);
		server.addStructure(MODULE, STRUCT, 1, 7, "c0ffee-1018");
		// The table "roads" has the columns gid, name and photo, and name must not be null.
		server.addTable(MODULE, STRUCT, "roads", "gid", "name", String.class, "photo", String.class).notNull("name");
		// The seeded row has a name and no photo, which meets the not-null rule on name.
		server.insert(MODULE, STRUCT, "roads", "Hauptstrasse", null);
		// Port 0 lets the system choose a free port, so the URL is known only from server.url()
		// after this call.
		server.start(0);

		context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the settings are in place before the test's first login
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("de.riwa.con_server_key", server.url())
				.putString("de.riwa.con_user_key", "demo")
				.putString("de.riwa.con_pwd_key", new LegacyDesCipher().encrypt("geheim"))
				.commit();
	}

	@After
	public void stopServer() {
		// Logging out first drops the cached session, so the next test logs in to its own new
		// server.
		ConnectionManager.getInstance().logout();
		server.stop();
	}

	protected SessionClient login() {
		return ConnectionManager.getInstance().getOrLogin(context, -200);
	}

	/**
	 * The request targets the seeded roads table under MODULE and STRUCT and asks only for the
	 * given attributes.
	 */
	protected static FeatureRequest roads(String... attributes) {
		FeatureRequest request = new FeatureRequest();
		request.setModuleKey(MODULE);
		request.setStructureKey(STRUCT);
		request.setTypeName("roads");
		request.setAttributes(attributes);
		return request;
	}
}
