/*
 * Tests BaseMapFinder against the WebGisTest server. It covers module lookup with its connection
 * info, the base map download and per-location module map files, each checked against its CRC.
 */
package app.basemap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.net.status.SessionClient;

import de.garverex.android.module.Module;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

import stubs.webgis.WebGisTest;

/** Module list, connection info, base map and module map files from the stand-in. */
public class BaseMapFinderTest extends WebGisTest {

	@Test
	public void modulesConnectionAndBaseMap() throws Exception {
		SessionClient session = login();
		BaseMapFinder finder = new BaseMapFinder();

		List<Module> modules = finder.findModules(session, new Integer[] {1});
		assertEquals(1, modules.size());
		assertEquals(Integer.valueOf(MODULE), modules.get(0).getKey());
		assertTrue(modules.get(0).hasDbStructure());
		// Looking up modules also fills the session's connection info for the structure.
		assertEquals("c0ffee-1018", session.getConnInfo(STRUCT).getConnUUID());
		// Module ids the server does not have give an empty list, not an error.
		assertTrue(finder.findModules(session, new Integer[] {2, 3}).isEmpty());

		File dir = Files.createTempDirectory("maps").toFile();
		File baseMap = finder.findBaseMap(session, dir);
		assertEquals(new File(dir, "basemap.jmp"), baseMap);
		try (ZipFile zip = new ZipFile(baseMap)) {
			// The downloaded base map is a zip whose first entry is project.xml.
			assertEquals("project.xml", zip.entries().nextElement().getName());
		}
		// The CRC the server reports for the base map marks the downloaded file as current.
		assertTrue(finder.isBaseMapCurrent(session, finder.getBaseMapCrc(session)));
	}

	@Test
	public void moduleMapsPerLocation() throws Exception {
		// The map for location nord is registered on the server before login.
		server.putMapFile(MODULE, "nord", "<project/>".getBytes(StandardCharsets.UTF_8));
		SessionClient session = login();
		BaseMapFinder finder = new BaseMapFinder();
		File dir = Files.createTempDirectory("maps").toFile();

		assertEquals(Collections.singletonList("nord"), finder.getModuleFileNames(session, MODULE));
		File map = finder.findMapFile(session, dir, MODULE, "nord");
		// The file name joins the module number and the location with an underscore.
		assertEquals("1038_nord.jmp", map.getName());
		assertArrayEquals("<project/>".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(map.toPath()));
		long crc = finder.getModuleCrc(session, MODULE, "nord");
		assertTrue(finder.isModuleCurrent(session, MODULE, "nord", crc));
		// a map the server does not have: no file is left behind
		assertNull(finder.findMapFile(session, dir, MODULE, "sued"));
		assertFalse(new File(dir, "1038_sued.jmp").exists());
	}
}
