// Stand-in part: the demo content the README start serves from the web-GIS server stand-in (see
// WebGisServer): user "demo" (password "demo"), the modules 1038 and 1174 with a db structure each
// and a map module 2001 with one map location.
package stubs.webgis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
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
		server.addModule("demo", 1174, "Baumkataster", true, 50 << 20);
		server.addStructure(1174, 1175, 1, 2, "7d3c0a52-1175");
		server.addModule("demo", 2001, "Luftbild", true, 0);
		server.addStructure(2001, 2002, 2, 3, "7d3c0a52-2002");

		GeometryFactory geometries = new GeometryFactory();
		server.addTable(1038, 1018, "flurstueck", "gid", "nummer", String.class, "flaeche", Double.class, "foto", String.class,
				"geom", Geometry.class).notNull("nummer");
		server.insert(1038, 1018, "flurstueck", "12/4", 812.5, null, geometries.createPoint(new Coordinate(566800, 5933500)));
		server.insert(1038, 1018, "flurstueck", "12/5", 640.0, null, geometries.createPoint(new Coordinate(566850, 5933520)));
		server.addTable(1174, 1175, "baum", "gid", "art", String.class, "geom", Geometry.class);
		server.insert(1174, 1175, "baum", "Linde", geometries.createPoint(new Coordinate(566810, 5933480)));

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
}
