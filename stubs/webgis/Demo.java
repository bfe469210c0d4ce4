// Stand-in part: the demo content the README start serves from the web-GIS server stand-in (see
// WebGisServer): user "demo" (password "demo"), the module 1038 with a db structure, the geonote
// module 1174 (writable, structure 1018 with the geonote tables) and a map module 2001 with one map
// location.
package stubs.webgis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

public final class Demo {

	private Demo() {
	}

	public static WebGisServer start(int port) throws IOException {
		WebGisServer server = new WebGisServer();
		server.addUser("demo", "Demo", "demo");
		server.addModule("demo", 1038, "Kataster", false, 50 << 20);
		server.addStructure(1038, 1018, 1, 1, "7d3c0a52-1018");
		server.addModule("demo", 1174, "Geonotizen", false, 50 << 20);
		server.addStructure(1174, 1018, 1, 2, "7d3c0a52-1174");
		server.addModule("demo", 2001, "Luftbild", true, 0);
		server.addStructure(2001, 2002, 2, 3, "7d3c0a52-2002");

		GeometryFactory geometries = new GeometryFactory();
		server.addTable(1038, 1018, "flurstueck", "gid", "nummer", String.class, "flaeche", Double.class, "foto", String.class,
				"geom", Geometry.class).notNull("nummer");
		server.insert(1038, 1018, "flurstueck", "12/4", 812.5, null, geometries.createPoint(new Coordinate(566800, 5933500)));
		server.insert(1038, 1018, "flurstueck", "12/5", 640.0, null, geometries.createPoint(new Coordinate(566850, 5933520)));
		geonoteTables(server);
		int farbe = server.insert(1174, 1018, "so_gn_farbe_tbd", 0xff2e7d32);
		int art = server.insert(1174, 1018, "so_gn_aufgabenart_tbd", "Kontrolle", (byte) 1, farbe);
		server.insert(1174, 1018, "so_gn_geonotiz", new Date(0), "Linde", geometries.createPoint(new Coordinate(566810, 5933480)),
				"Linde am Weg kontrollieren", null, art, (byte) 1, (byte) 0, null, null, null, "demo", "demo", null, null, (byte) 0);

		ByteArrayOutputStream map = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(map)) {
			zip.putNextEntry(new ZipEntry("project.xml"));
			zip.write(Files.readAllBytes(Paths.get("stubs/webgis/data/basemap/project.xml")));
		}
		server.putMapFile(2001, "nord", map.toByteArray());
		server.putSymbol(1038, "grenzstein", Files.readAllBytes(Paths.get("stubs/webgis/data/grenzstein.svg")));
		server.start(port);
		return server;
	}

	/**
	 * The geonote tables the app reads and writes under 1174_1018; the server's note table
	 * defaults chk_archiv to 0, the column the geonote sync's download filters on.
	 */
	public static void geonoteTables(WebGisServer server) {
		server.addTable(1174, 1018, "so_gn_farbe_tbd", "gid", "argb", Integer.class);
		server.addTable(1174, 1018, "so_gn_aufgabenart_tbd", "gid", "value", String.class, "active", Byte.class, "id_farbe", Integer.class);
		server.addTable(1174, 1018, "so_gn_geonotiz", "gid", "date_created", Date.class, "bezeichnung", String.class, "geom", Geometry.class,
				"beschreibung", String.class, "sprachdatei", String.class, "id_aufgabenart", Integer.class, "chk_freigegeben", Byte.class,
				"chk_erledigt", Byte.class, "datum_erledigt", Date.class, "erledigt_durch", String.class, "fid_geonotiz_kopie", Integer.class,
				"user_created", String.class, "angelegt_von", String.class, "date_modified", Date.class, "user_modified", String.class,
				"chk_archiv", Byte.class).defaultValue("chk_archiv", (byte) 0);
		server.addTable(1174, 1018, "so_gn_foto", "gid", "fid_geonotiz", Integer.class, "filename", String.class);
	}
}
