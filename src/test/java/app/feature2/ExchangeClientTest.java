/*
 * Exercises ExchangeClient and MobileFeatureAccess against the WebGisTest server, which starts
 * with one road. Inserts inside a transaction stay invisible to other clients until commit, and
 * rollback discards them. Large inserts are split into batches, and files are uploaded, read back
 * and checksummed.
 */
package app.feature2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import app.feature.MutableFeature;
import app.net.status.SessionClient;
import app.remote.read.ImportHandler;

import de.garverex.android.exchange.export.ConnectionInfo;
import de.garverex.android.feature.Feature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Test;

import stubs.webgis.WebGisTest;

/** Feature reads and the transactional feature and file exchange on the mobile feature service. */
public class ExchangeClientTest extends WebGisTest {

	/**
	 * Builds count unsaved roads with local ids local-0, local-1 and so on, named Weg 0, Weg 1 and
	 * so on.
	 */
	private static List<Feature> roadFeatures(int count) {
		FeatureSchema schema = new FeatureSchema();
		schema.setSchemaName("roads");
		schema.addAttribute("name", String.class);
		List<Feature> features = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			MutableFeature feature = new MutableFeature("local-" + i, schema);
			feature.setValues(new Object[] {"Weg " + i});
			features.add(feature);
		}
		return features;
	}

	@Test
	public void transactionWritesAndFiles() throws Exception {
		SessionClient session = login();
		ExchangeClient client = new ExchangeClient(session, MODULE, STRUCT, "1.0");
		// A second client on the same session shows what others see while the first client's
		// transaction is open.
		ExchangeClient outside = new ExchangeClient(session, MODULE, STRUCT, "1.0");

		Integer transaction = client.addTransaction();
		Map<String, String> ids = client.uploadFeatures(transaction, roadFeatures(1), ExchangeClient.INSERT, null, "1.0", null);
		// The answer maps each local id to its server id; the new road gets 2, after the existing
		// one.
		assertEquals(Collections.singletonMap("local-0", "2"), ids);
		assertEquals(2, client.getFeatureCount(session, roads()));
		// The uncommitted insert counts only for the client that made it.
		assertEquals(1, outside.getFeatureCount(session, roads()));
		assertEquals(1, client.getLogMessages(transaction).size());
		assertTrue(client.executeProcess(2, 5, "roads"));
		assertTrue(client.tryCommit());
		assertEquals(2, outside.getFeatureCount(session, roads()));

		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
		ConnectionInfo info = new ConnectionInfo();
		info.setAdminID(100);
		assertEquals(0, client.uploadFile(info, "photos", "roads-photo-2.jpg", photo));
		// The same file under a name for feature 9 gives 3 instead of 0.
		assertEquals(3, client.uploadFile(info, "photos", "roads-photo-9.jpg", photo));

		File dir = Files.createTempDirectory("download").toFile();
		File read = client.readFile("roads", "photo", "2", "photos", dir, "2.jpg");
		assertArrayEquals("jpeg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(read.toPath()));
		CRC32 crc = new CRC32();
		crc.update("jpeg".getBytes(StandardCharsets.UTF_8));
		// The checksums map each file name to the CRC32 of its content, computed here
		// independently over the same bytes.
		assertEquals(Collections.singletonMap("roads-photo-2.jpg", crc.getValue()),
				client.getFileChecksums("roads", "photo", "photos", null, "2"));
	}

	@Test
	public void uploadsInBatchesOfHundredAndMergesTheAnswers() {
		SessionClient session = login();
		ExchangeClient client = new ExchangeClient(session, MODULE, STRUCT, "1.0");

		// 250 features in batches of 100 take three write calls (100, 100, 50). The ids continue
		// after the existing road, so local-0 gets 2 and local-249 gets 251.
		Map<String, String> ids = client.insertFeatures(null, roadFeatures(250), "roads_seq", null, "1.0");

		assertEquals(250, ids.size());
		assertEquals("251", ids.get("local-249"));
		assertEquals(3, Collections.frequency(server.calls(), "mobile_feature.write_mobile_features"));
	}

	@Test
	public void rolledBackWritesAreDropped() {
		SessionClient session = login();
		ExchangeClient client = new ExchangeClient(session, MODULE, STRUCT, "1.0");

		Integer transaction = client.addTransaction();
		client.uploadFeatures(transaction, roadFeatures(3), ExchangeClient.INSERT, null, "1.0", null);
		client.rollbackTransaction(transaction);

		// After the rollback there is nothing left to commit, and the count stays at the single
		// original road.
		assertFalse(client.tryCommit());
		assertEquals(1, client.getFeatureCount(session, roads()));
	}

	@Test
	public void readsServerFeaturesWithFilterAndColumns() {
		server.insert(MODULE, STRUCT, "roads", "Nebenweg", "p.jpg");
		SessionClient session = login();

		// Only the name column is requested, so the read schema has that one attribute although
		// the table has three.
		FeatureRequest request = roads("name");
		// The filter excludes Hauptstrasse and roads without a photo, leaving only the inserted
		// Nebenweg with id 2.
		request.setFilter("photo is not null and name <> 'Hauptstrasse'");
		FeatureIterator features = new MobileFeatureAccess().readFeatures(session, request, null);
		assertEquals(Collections.singletonList("name"), features.getSchema().getNames());
		assertTrue(features.hasNext());
		Feature feature = features.next();
		assertEquals("2", feature.getID());
		assertEquals("Nebenweg", feature.getAttribute(0));
		assertFalse(features.hasNext());

		List<Feature> handed = new ArrayList<>();
		ImportHandler handler = (iterator, cancel) -> {
			while (iterator.hasNext()) {
				handed.add(iterator.next());
			}
		};
		assertNotNull(new ExchangeClient(session, MODULE, STRUCT, "1.0").readFeaturesWithCallback(session, roads(), null, handler));
		// Without a filter the callback is handed both roads.
		assertEquals(2, handed.size());
		assertEquals(3, new ExchangeClient(session, MODULE, STRUCT, "1.0").getFeatureType(session, roads()).getAttributeCount());
	}
}
