// Stand-in: replaces the WMS and WMTS map servers the app's WmsClient/WmsClient2 and
// WmtsSource/GetTileRequest talk to. A JDK HttpServer on 127.0.0.1 that writes capabilities
// documents for the layers it is given and draws every map image and tile it is asked for.
package stubs.ows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class OwsServer {

	/** WMTS tile size in pixels. */
	public static final int TILE = 256;

	/** WMS layer name -> bounds (minx, miny, maxx, maxy) in {@link #wmsSrs}. */
	private final Map<String, double[]> wmsLayers = new LinkedHashMap<>();
	private final Set<String> failing = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private String wmsSrs = "EPSG:25832";

	private String wmtsLayer = "tiles";
	private String wmtsCrs = "EPSG:25832";
	/** top left corner and scale denominator of matrix 0; each further matrix halves it. */
	private double[] wmtsOrigin = {400000, 5600000};
	private double wmtsScale0 = 20000;
	private boolean resourceUrl = false;

	private String user;
	private String password;
	private HttpServer server;

	public synchronized void start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wms", this::handleWms);
		server.createContext("/wmts", this::handleWmts);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The WMS endpoint, as a layer style's server URL. */
	public String wmsUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/wms";
	}

	/** The WMTS endpoint, as a layer style's server URL. */
	public String wmtsUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/wmts";
	}

	public void addWmsLayer(String name, double minX, double minY, double maxX, double maxY) {
		wmsLayers.put(name, new double[]{minX, minY, maxX, maxY});
	}

	public void setWmsSrs(String srs) {
		wmsSrs = srs;
	}

	/** GetMap with this layer answers 500. */
	public void setFailing(String layer) {
		failing.add(layer);
	}

	/** The one WMTS layer, its tile-matrix-set CRS, its top left corner and the scale of matrix 0. */
	public void setWmts(String layer, String crs, double originX, double originY, double scale0, boolean withResourceUrl) {
		wmtsLayer = layer;
		wmtsCrs = crs;
		wmtsOrigin = new double[]{originX, originY};
		wmtsScale0 = scale0;
		resourceUrl = withResourceUrl;
	}

	/** Requests then need basic auth with these credentials (401 otherwise). */
	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/** Query strings (or REST paths) of the requests answered so far. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The colour GetMap paints for a LAYERS value. */
	public static int colorOf(String layers) {
		int h = layers.hashCode();
		return 0xFF000000 | (h & 0x7F7F7F) | 0x404040;
	}

	/** The colour of a tile: white or dark grey by the parity of matrix + row + col. */
	public static int colorOf(int matrix, int row, int col) {
		return (matrix + row + col) % 2 == 0 ? 0xFFFFFFFF : 0xFF404040;
	}

	// ----------------------------------------------------------------- WMS

	private void handleWms(HttpExchange ex) throws IOException {
		try {
			if (!authorized(ex)) {
				return;
			}
			Map<String, String> q = query(ex);
			requests.add(ex.getRequestURI().getRawQuery());
			String request = q.getOrDefault("REQUEST", "");
			if (request.equalsIgnoreCase("GetCapabilities")) {
				send(ex, 200, "application/vnd.ogc.wms_xml", wmsCapabilities(q.getOrDefault("VERSION", "1.1.1"))
						.getBytes(StandardCharsets.UTF_8));
			} else if (request.equalsIgnoreCase("GetMap")) {
				String layers = q.getOrDefault("LAYERS", "");
				for (String layer : layers.split(",")) {
					if (failing.contains(layer) || !wmsLayers.containsKey(layer)) {
						send(ex, 500, "text/plain", ("layer " + layer + " not served").getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
				int w = Integer.parseInt(q.get("WIDTH"));
				int h = Integer.parseInt(q.get("HEIGHT"));
				send(ex, 200, "image/png", png(w, h, colorOf(layers), true));
			} else {
				send(ex, 400, "text/plain", ("unknown request " + request).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String wmsCapabilities(String version) {
		boolean v13 = "1.3.0".equals(version);
		String srsTag = v13 ? "CRS" : "SRS";
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		s.append(v13 ? "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\">"
				: "<WMT_MS_Capabilities version=\"" + version + "\">");
		s.append("<Service><Name>WMS</Name><Title>Stand-in WMS</Title></Service><Capability><Request>")
				.append("<GetMap><Format>image/png</Format></GetMap>")
				.append("<GetFeatureInfo><Format>text/plain</Format></GetFeatureInfo></Request>");
		double[] all = null;
		for (double[] b : wmsLayers.values()) {
			all = all == null ? b.clone() : new double[]{Math.min(all[0], b[0]), Math.min(all[1], b[1]),
					Math.max(all[2], b[2]), Math.max(all[3], b[3])};
		}
		if (all == null) {
			all = new double[]{0, 0, 1, 1};
		}
		s.append("<Layer><Title>root</Title><").append(srsTag).append('>').append(wmsSrs)
				.append("</").append(srsTag).append('>').append(bbox(srsTag, all));
		for (Map.Entry<String, double[]> e : wmsLayers.entrySet()) {
			s.append("<Layer queryable=\"1\"><Name>").append(e.getKey()).append("</Name><Title>")
					.append(e.getKey()).append("</Title>").append(bbox(srsTag, e.getValue())).append("</Layer>");
		}
		s.append("</Layer></Capability>").append(v13 ? "</WMS_Capabilities>" : "</WMT_MS_Capabilities>");
		return s.toString();
	}

	private String bbox(String srsTag, double[] b) {
		return "<BoundingBox " + srsTag + "=\"" + wmsSrs + "\" minx=\"" + b[0] + "\" miny=\"" + b[1]
				+ "\" maxx=\"" + b[2] + "\" maxy=\"" + b[3] + "\"/>";
	}

	// ----------------------------------------------------------------- WMTS

	private void handleWmts(HttpExchange ex) throws IOException {
		try {
			if (!authorized(ex)) {
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex);
			requests.add(ex.getRequestURI().getRawQuery() != null ? ex.getRequestURI().getRawQuery() : path);
			if (path.startsWith("/wmts/rest/")) {
				// {layer}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png
				String[] p = path.substring("/wmts/rest/".length()).replace(".png", "").split("/");
				tile(ex, p[0], p[2], Integer.parseInt(p[3]), Integer.parseInt(p[4]));
			} else if ("GetCapabilities".equalsIgnoreCase(q.get("REQUEST"))) {
				send(ex, 200, "application/xml", wmtsCapabilities().getBytes(StandardCharsets.UTF_8));
			} else if ("GetTile".equalsIgnoreCase(q.get("REQUEST"))) {
				tile(ex, q.get("LAYER"), q.get("TILEMATRIX"), Integer.parseInt(q.get("TILEROW")),
						Integer.parseInt(q.get("TILECOL")));
			} else {
				send(ex, 400, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void tile(HttpExchange ex, String layer, String matrix, int row, int col) throws IOException {
		int m = Integer.parseInt(matrix);
		int size = 1 << (m + 1);
		if (!wmtsLayer.equals(layer) || m < 0 || m > 2 || row < 0 || col < 0 || row >= size || col >= size) {
			send(ex, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "image/png", png(TILE, TILE, colorOf(m, row, col), false));
	}

	private String wmtsCapabilities() {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\"")
				.append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.0\">")
				.append("<ows:ServiceIdentification><ows:Title>Stand-in WMTS</ows:Title></ows:ServiceIdentification>")
				.append("<Contents><Layer><ows:Title>").append(wmtsLayer).append("</ows:Title><ows:Identifier>")
				.append(wmtsLayer).append("</ows:Identifier>")
				.append("<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style>")
				.append("<Format>image/png</Format><TileMatrixSetLink><TileMatrixSet>set</TileMatrixSet></TileMatrixSetLink>");
		if (resourceUrl) {
			s.append("<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"").append(wmtsUrl())
					.append("/rest/").append(wmtsLayer).append("/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png\"/>");
		}
		s.append("</Layer><TileMatrixSet><ows:Identifier>set</ows:Identifier><ows:SupportedCRS>")
				.append(wmtsCrs).append("</ows:SupportedCRS>");
		for (int m = 0; m < 3; m++) {
			int size = 1 << (m + 1);
			s.append("<TileMatrix><ows:Identifier>").append(m).append("</ows:Identifier><ScaleDenominator>")
					.append(wmtsScale0 / (1 << m)).append("</ScaleDenominator><TopLeftCorner>")
					.append(wmtsOrigin[0]).append(' ').append(wmtsOrigin[1])
					.append("</TopLeftCorner><TileWidth>").append(TILE).append("</TileWidth><TileHeight>").append(TILE)
					.append("</TileHeight><MatrixWidth>").append(size).append("</MatrixWidth><MatrixHeight>")
					.append(size).append("</MatrixHeight></TileMatrix>");
		}
		return s.append("</TileMatrixSet></Contents></Capabilities>").toString();
	}

	// ----------------------------------------------------------------- HTTP

	private boolean authorized(HttpExchange ex) throws IOException {
		if (user == null) {
			return true;
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			return true;
		}
		ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ows\"");
		send(ex, 401, "text/plain", "login required".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	/** Query parameters, keys upper-cased (OGC keys are case-insensitive). */
	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toUpperCase(),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/** A w x h PNG in one colour, with a 1-pixel black frame when asked. */
	private static byte[] png(int w, int h, int argb, boolean frame) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(0, 0, w, h);
		if (frame) {
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, w - 1, h - 1);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
