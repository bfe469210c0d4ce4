/*
 * Checks how failed service calls surface as exceptions, using the login, the sample request, the
 * server and the context that WebGisTest provides. An unknown feature type must give a
 * LayerException whose message holds the operation, the HTTP status line and the server's error
 * text. A login against a server that needs an admin password must give an AdminAuthException. A
 * multipart call that carries a parameter the operation does not declare must be refused with a
 * LayerException that names the parameter.
 */
package app.remote;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.auth.AdminAuthException;
import app.feature2.ExchangeClient;
import app.feature2.FeatureRequest;
import app.layer.LayerException;
import app.net.status.SessionClient;
import app.util.ConnectionManager;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubs.webgis.WebGisTest;

/** How failed calls reach the app: status and error header, the admin error number, bad uploads. */
public class ServiceErrorsTest extends WebGisTest {

	@Test
	public void non200ThrowsWithErrorHeader() {
		SessionClient session = login();
		FeatureRequest request = roads();
		// The server has no table "rivers", so it answers 404 and its error text is appended after
		// " - ".
		request.setTypeName("rivers");
		try {
			new ExchangeClient(session, MODULE, STRUCT, "1.0").getFeatureType(session, request);
			fail("no error for an unknown table");
		} catch (LayerException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error at mobile_feature.get_mobile_feature_type: HTTP/1.1 404"));
			assertTrue(e.getMessage(), e.getMessage().endsWith(" - no table rivers"));
		}
	}

	@Test
	public void adminErrorNumberThrowsAdminAuthException() throws Exception {
		// Once the server needs an admin password, this login is expected to throw
		// AdminAuthException and not to return.
		server.setAdminPassword("demo", "chef");
		try {
			ConnectionManager.getInstance().loginOnline(context, -200);
			fail("logged in without the admin password");
		} catch (AdminAuthException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Administrator"));
		}
	}

	@Test
	public void multipartRefusesUndeclaredParameter() {
		SessionClient session = login();
		Map<String, Object> args = new HashMap<>();
		args.put("module_key", MODULE);
		args.put("features", new ByteArrayInputStream(new byte[0]));
		// "comment" is not a declared parameter of write_mobile_features, so the call must fail
		// and name that parameter in its message.
		args.put("comment", "not declared");
		try {
			session.executeWithRelogin(ServiceRegistry.mobileFeatureService.invoke("write_mobile_features", args));
			fail("undeclared parameter was sent");
		} catch (LayerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Parameter comment not found."));
		}
	}
}
