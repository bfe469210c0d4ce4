/*
 * Keeps a file cache of WMTS tiles, capabilities documents and saved region outlines, with paths
 * built from a cache root, a hash of the service URL, the layer, style, timestamp, tile matrix
 * set, tile matrix, row and column. The online flag chooses the cache root and how capabilities
 * are read: parsed once from a cached capabilities.xml when true, or loaded from the source on
 * each call when false. When the flag is false, getTile downloads missing tiles through a
 * temporary file that also marks a download in progress. The cache directory used when the flag is
 * false is wiped once per process start, tracked through a shared preference.
 */
package app.dataimport;

import app.renbenor.StorageSettings;

import app.util.FileNames;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import de.garverex.android.map.rendering.raster.ows.wmts.GetTileRequest;
import de.garverex.android.map.rendering.raster.ows.wmts.Layer;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrix;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrixSet;
import de.garverex.android.map.rendering.raster.ows.wmts.WmtsCapabilities;
import de.garverex.android.map.rendering.raster.ows.wmts.WmtsSource;
import de.garverex.riwajump.model.style.WMTSStyleModel;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import geo.crs.Crs;
import geo.crs.CrsRegistry;
import geo.crs.CrsTransformer;

import app.task2.CancelToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

public class WmtsTileCache {
	
	/**
	 * Serializes directory creation and the timestamp touch on cached tiles across all instances.
	 */
	private static final Lock cacheLock = new ReentrantLock();
	
	private static final Logger log = LoggerFactory.getLogger(WmtsTileCache.class);
	
	/**
	 * Captured when the class loads, so it identifies the current process start; stored in
	 * preferences to spot a new start.
	 */
	private final static long startTime = System.currentTimeMillis();
	
	/**
	 * Also serves as the monitor for the clear-once check in getCacheDir, since this interned
	 * constant is shared process-wide.
	 */
	private static final String onlineCachePrefKey = WmtsTileCache.class
			.getName() + ".PREFERENCE_KEY_ONLINE_CACHE";
	
	/**
	 * With online true the root is the storage basic dir plus the serviceId, or null if no basic
	 * dir is set; with online false it is "onlinerastercache" under the first external files dir.
	 */
	public static File getCacheDir(Context context, int serviceId,
			boolean online){
		File cacheDir = null;
		if(online){
			String basicDir = StorageSettings.getBasicDir(context);
			if(basicDir != null){
				cacheDir = new File(basicDir, serviceId+"");
			}
			return cacheDir;
		}
		File[] dirs = FileNames.getExternalFilesDirs(context, null);
		if(dirs.length==0){
			throw new RuntimeException("No directory found for WMTS cache.");
		}
		cacheDir = new File(dirs[0], "onlinerastercache");
		synchronized(onlineCachePrefKey){
			if(cacheDir.exists()){
					// the online cache is cleared once per process start
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					// The default equals startTime, so a missing preference never triggers a wipe;
					// only a value stored by an earlier process start does.
					if(pref.getLong(onlineCachePrefKey, startTime)!=startTime){
						try {
							FileUtils.deleteDirectory(cacheDir);
						} catch (IOException e) {
							throw new RuntimeException("Should never reach here. Could not clear WMTS online cachedir.");
						}
					}
					// Stores this start's value so later calls in the same process see a match and
					// keep the directory.
					pref.edit().putLong(onlineCachePrefKey, startTime).commit();
			} 
		}
		return cacheDir;		
	}
	
	private Envelope envelope = null;
	
	private WmtsCapabilities capabilities = null;
	
	private final Layer layer;
	
	private final Context context;
	private final WmtsSource wmtsService; 
	private final WMTSStyleModel style;
	private final int serviceId;
	private final boolean online;
	
	public WmtsTileCache(Context context, WmtsSource wmtsService, WMTSStyleModel style, int serviceId, boolean online){		
		this.context = context;
		this.serviceId = serviceId;						
		this.online = online;
		this.wmtsService = wmtsService;
		this.style = style;
		// Resolving the layer here means construction with online true fails with
		// IllegalArgumentException when no capabilities.xml has been downloaded yet.
		this.layer = getCapabilities().getLayer(this.style.getLayerName());		
	}
	
	private final WmtsCapabilities getCapabilities() {
		if(online)
		{
			// Parsed capabilities are kept in the field, so the file is read at most once per
			// instance after a successful parse.
			if(capabilities == null){
				try{
					File cacheDir = getCacheDir(context, serviceId, online);
					File file = new File(buildBaseDir(cacheDir.getAbsolutePath(),
					wmtsService.isRgz(), getServiceHash()), "capabilities.xml");
					if (!file.exists()) {
						throw new IllegalArgumentException(
								"Invalid capabilites file for WMTS. Should never reach here.");
					}
		
					FileInputStream is = new FileInputStream(file);
					try{
						capabilities = (WmtsCapabilities) wmtsService.createParser().parse(wmtsService, is);
					} catch(Exception e) {
						// Keeps IOExceptions as they are and wraps parser failures, so the outer
						// catch turns both into a RuntimeException.
						throw (e instanceof IOException)
							? (IOException) e
							: new IOException("Error parsing capabilities: " + e.getMessage(), e);			
					} finally{
						IOUtils.closeQuietly(is);					
					}
				}catch(IOException e)
				{
					throw new RuntimeException(e);
				}
			}
			return capabilities;
		}else
		{
			return this.wmtsService.loadCapabilities();
		}
	}
	
	private GetTileRequest createTileRequest(String tileMatrixName, int row, int col) {
		GetTileRequest request = this.wmtsService.createRequest();
		request.setLayerName(this.style.getLayerName());
		request.setFormat(this.style.getFormat());
		request.setStyleName(this.style.getStyle());
		request.setTileMatrixSetName(this.style.getTileMatrixSet());
		request.setTileMatrixName(tileMatrixName);
		request.setTileRow(row);
		request.setTileCol(col);
		return request;
	}
		
	/**
	 * The String hash of the RGZ URL or the plain URL becomes the per-service directory name
	 * inside buildBaseDir, in place of the serviceId.
	 */
	private int getServiceHash() {		
		String url = this.wmtsService.isRgz() ? this.wmtsService.getRgzUrl() : this.wmtsService.getUrl();
		return url.hashCode();
	}
	
	/**
	 * The ".tmp" sibling acts as a lock: whoever creates it downloads, others wait until the tile
	 * appears or the temp file disappears.
	 */
	private Bitmap downloadTile(File tileFile, String tileMatrixName, int row, int col, CancelToken cancelToken) throws IOException, InterruptedException {
		File tempFile = new File(tileFile.getAbsolutePath() + ".tmp");
		ensureDir(tempFile.getParentFile());
		if (!tempFile.createNewFile()) // download already in progress
		{
			while (!tileFile.exists() && tempFile.exists()) {
				long last = tempFile.lastModified();
				// A temp file untouched for more than 60 seconds counts as an abandoned download;
				// it is deleted and this caller downloads the tile itself.
				if (System.currentTimeMillis() - last <= 60 * 1000) {
					Thread.sleep(100);
				} else {
					if (!tempFile.delete()) { // download died for unknown
												// circumstances
						log.warn("cant delete temporary tile: "
								+ tempFile.getAbsolutePath());
					}					
					break;
				}
			}
			// After waiting, a tile written by the other caller is decoded instead of being
			// fetched again.
			if (tileFile.exists()) {
				return decodeTile(tileFile);
			}		
		}
		Bitmap bitmap = null;
		try {
			bitmap = fetchTile(tileMatrixName, row, col, tempFile, cancelToken);		
			// On a null result or a cancel the temp file is removed first, so the rename in
			// finally has nothing to move and no tile file is created.
			if (bitmap == null || (cancelToken != null && cancelToken.isCancelled())) {
				tempFile.delete();
				return null;
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			tempFile.delete();
			throw ex;
		} finally {
			// On success this moves the fully written temp file into place, so readers never see a
			// partly written tile.
			tempFile.renameTo(tileFile);
			if(tempFile.exists()) {
				tempFile.delete();
			}
		}
		return bitmap;
	}
	
	/**
	 * Example with names sanitizeFileName leaves unchanged: cacheDir "/c", realxd true, hash 123,
	 * layer L, style s, timestamp 5, set T, matrix 0, row 3, col 4, format image/png gives
	 * "/c/wmts/rgz/123/L/s/5/T/0/3/4.png".
	 */
	private static String buildTilePath(String cacheDir, boolean realxd,
			int serviceId, String layerName, String styleName,
			long timestamp, String tileMatrixSetName,
			String tileMatrixName, int row, int col, String format) {
		String separator = File.separator;
		return buildBaseDir(cacheDir, realxd, serviceId) + 
				FileNames.sanitizeFileName(layerName) + separator +
				FileNames.sanitizeFileName(styleName) + separator +
				timestamp + separator +
				FileNames.sanitizeFileName(tileMatrixSetName) + separator +
				FileNames.sanitizeFileName(tileMatrixName) + separator +
				row + separator + col +
				getImageExtension(format);
	}
	
	private static String buildBaseDir(String cacheDir, boolean realxd,
			int serviceId) {
		String separator = File.separator;
		StringBuilder sb = new StringBuilder();
		sb.append(cacheDir);
		// Avoids a doubled separator when the cache root already ends with one.
		if (!cacheDir.endsWith(separator))
			sb.append(separator);
		sb.append("wmts").append(separator);
		if (realxd)
			sb.append("rgz").append(separator);
		sb.append(serviceId).append(separator);
		return sb.toString();
	}
	
	/**
	 * Matches on the lowercased suffix, so "image/png" gives ".png" and "image/tiff" gives ".tif";
	 * null, empty or unknown formats fall back to ".jpg".
	 */
	public static String getImageExtension(String format) {
		String res = ".jpg";
		if(StringUtils.isEmpty(format))
			return res;
		String f = format.toLowerCase();		
		if(f.endsWith("png"))
			res = ".png";
		if(f.endsWith("tiff"))
			res = ".tif";
		if(f.endsWith("gif"))
			res = ".gif";		
		return res;
	}
	
	private static boolean ensureDir(File parentFile) {
		cacheLock.lock();
		try {
			// mkdirs returns false when the directory already exists, and callers ignore the
			// result.
			return parentFile.mkdirs();
		} finally {
			cacheLock.unlock();
		}
	}
	
	private Bitmap decodeTile(File tileFile){
		return BitmapFactory.decodeFile(tileFile.getPath());
	}
	
	/**
	 * Returns null when no cache root exists, and also when online is true and the tile is not
	 * cached, since only the false case downloads.
	 */
	public Bitmap getTile(Layer layer, TileMatrix tileMatrix, int row, int col, CancelToken cancelToken)
										throws IOException {
		Bitmap bitmap = null;
		File cacheDir = getCacheDir(context, serviceId, online);
		if(cacheDir==null)
			return null;
		// Uses the layer argument for the identifier and timestamp, not the layer resolved in the
		// constructor.
		String tileFilename = buildTilePath(cacheDir.getAbsolutePath(),
												wmtsService.isRgz(),
												getServiceHash(),
												layer.getIdentifier(),
												style.getStyle(),
												layer.getTimestamp(),
												getTileMatrixSet().getIdentifier(),
												tileMatrix.getIdentifier(),
												row,
												col,
												style.getFormat());
		File tileFile = new File(tileFilename);
		if (tileFile.exists()) {
			if (!online) {
				cacheLock.lock();
				try {
					// Refreshes the modification time on each cache hit when online is false.
					FileUtils.touch(tileFile);
				} catch (IOException e) {
					log.info("Last modification time could not be set on tile read.");
				} finally {
					cacheLock.unlock();
				}
			}
			bitmap = decodeTile(tileFile);
		} else if (!online) {
			try {
				ensureDir(tileFile.getParentFile());
				bitmap = downloadTile(tileFile, tileMatrix.getIdentifier(), row, col, cancelToken);
			} catch (Exception ex) {
				String msg = String.format(
						"error loading tile from wmts: %s",
						tileFile.getAbsolutePath());
				log.error(msg, ex);
				// Any failure, including an interrupted wait in downloadTile, reaches the caller
				// as an IOException.
				throw new IOException(ex);
			}
			if (bitmap == null)
				return null;
		}
		return bitmap;
	}
	
	/**
	 * Picks the matrix whose scale denominator best fits the request, preferring the next smaller
	 * denominator until the request passes most of the gap to the next larger one.
	 */
	public TileMatrix findTileMatrix(TileMatrixSet tileMatrixSet,
			double scaleDenominator, float tolerance) {
		// Tolerance is clamped to at least 0.1, so the lower matrix is kept up to 90% of each gap.
		if (tolerance < 0.1f) {
			tolerance = 0.1f;
		}
		TreeMap<Double, TileMatrix> matrices = new TreeMap<Double, TileMatrix>();
		for (TileMatrix matrix : tileMatrixSet.getTileMatrixes()) {
			// Matrices with equal scale denominators overwrite each other, so the later one in the
			// set wins.
			matrices.put(matrix.getScaleDenominator(), matrix);
		}
		if (matrices.isEmpty())
			return null;
		// Despite their names, last starts at the smallest key and first holds the largest;
		// requests outside that range get the nearest end.
		double last = matrices.firstKey();
		if (scaleDenominator <= last)
			return matrices.get(last);
		double first = matrices.lastKey();
		if (scaleDenominator >= first)
			return matrices.get(first);
		for (double cur : matrices.keySet()) {
			// Example with keys 1000, 2000, 4000 and tolerance 0.25: for 1800 the threshold at
			// 2000 is 1750, so the loop moves on; at 4000 it is 3500, so the 2000 matrix is
			// returned.
			if (scaleDenominator <= (cur - (cur - last) * tolerance))
				return matrices.get(last);
			last = cur;
		}
		return matrices.get(first);

	}

	/**
	 * Always reads from the online-true cache root; a missing file gives an empty list, and blank
	 * lines are skipped.
	 */
	public final Collection<Geometry> loadRegions() throws IOException {
		Collection<Geometry> result = new ArrayList<Geometry>();
		File cacheDir = getCacheDir(context, serviceId, true);
		File file = new File(buildBaseDir(cacheDir.getAbsolutePath(),
				wmtsService.isRgz(), getServiceHash()), "regions.wkt");
		if (file.exists()) {
			WKTReader reader = new WKTReader();
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = br.readLine()) != null) {
					if (!StringUtils.isNotBlank(line))
						continue;
					try {
						result.add(reader.read(line));
					} catch (ParseException e) {
						throw new IOException(e);
					}
				}
			}
		}
		return result;
	}
	
	public Envelope getEnvelope(Crs targetCrs){
		// A stored non-empty envelope is returned as is, whatever targetCrs is passed on later
		// calls.
		if (envelope == null || envelope.isNull()) {			
			try {													
				WMTSStyleModel model = this.style;
				if (model == null) {					
					return new Envelope();
				}				
				String name = model.getLayerName();
				Layer layer = getCapabilities().getLayer(name);
				Envelope boundingBox = layer.getWGS84BoundingBox();
				if (boundingBox==null) {					
					return new Envelope();
				}
				envelope = new Envelope(boundingBox);	
				try {
					Crs sourceCrs = CrsRegistry.lookup(context, "4326");
					// The two Crs objects are compared by reference, so the transform is skipped
					// only when the lookup returns the same instance.
					if(sourceCrs!= targetCrs) {
						CrsTransformer transformer = new CrsTransformer(context, sourceCrs, targetCrs);
						transformer.transformEnvelope(context, envelope);
					}
				} catch(Exception ex) {
					envelope = new Envelope();
					throw new RuntimeException(String.format(
							"error during transformation: %s", ex.getMessage()));
				}
			} catch (Exception e) {
				envelope = new Envelope();
			}
		}
		return envelope;
	}
	
	public Layer getLayer() {
		return this.layer;
	}

	public TileMatrixSet getTileMatrixSet() {
		return getCapabilities().getTileMatrixSet(this.style.getTileMatrixSet());
	}

	/**
	 * Writes the raw bytes to tileFile before decoding, so the file holds exactly what the server
	 * sent even if decoding yields null.
	 */
	public Bitmap fetchTile(String tileMatrixName, int row, int col, File tileFile, CancelToken cancelToken) throws IOException {
		GetTileRequest request = createTileRequest(tileMatrixName, row, col);
		byte[] imageData = request.getImageData(cancelToken);
		if (imageData == null) {
			return null;
		}
		try (FileOutputStream fos = new FileOutputStream(tileFile)) {
			fos.write(imageData);
		}		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData), null, options);
		return bitmap;
	}
	
	/**
	 * Appends the envelope as a closed five-point rectangle to the stored regions; a null region
	 * deletes the file instead.
	 */
	public void saveRegions(Envelope region) throws IOException {
		File cacheDir = getCacheDir(context, serviceId, true);
		File file = new File(buildBaseDir(cacheDir.getAbsolutePath(),
				wmtsService.isRgz(), getServiceHash()), "regions.wkt");
		if (region != null) {
			// Existing regions must be read before the FileWriter below opens and truncates the
			// same file.
			Collection<Geometry> rgns = loadRegions();
			WKTWriter wirter = new WKTWriter();
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
				for (Geometry rgn : rgns) {
					bw.write(wirter.write(rgn));
					bw.newLine();
				}
				GeometryFactory factory = new GeometryFactory();
				bw.write(wirter.write(factory.createPolygon(factory
						.createLinearRing(new Coordinate[] {
								new Coordinate(region.getMinX(), region.getMinY()),
								new Coordinate(region.getMaxX(), region.getMinY()),
								new Coordinate(region.getMaxX(), region.getMaxY()),
								new Coordinate(region.getMinX(), region.getMaxY()),
								new Coordinate(region.getMinX(), region.getMinY()) }))));
			}
		} else {
			file.delete();
		}
	}	

	/**
	 * The realxd argument is passed to getCacheDir as its online flag; the previous
	 * capabilities.xml is removed before the new one is streamed in.
	 */
	public void downloadCapabilities(boolean realxd) throws IOException {
		File cacheDir = getCacheDir(context, serviceId, realxd);
		File file = new File(buildBaseDir(cacheDir.getAbsolutePath(),
				wmtsService.isRgz(), getServiceHash()), "capabilities.xml");
		ensureDir(file.getParentFile());
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream os = new FileOutputStream(file);
		HttpEntity entity = null;
			try {
				entity = wmtsService.fetchCapabilities();
				IOUtils.copy(entity.getContent(), os);
			}finally {
				// Releases the HTTP entity and closes the file stream on both success and failure.
				EntityUtils.consumeQuietly(entity);
				IOUtils.closeQuietly(os);
			}
	}
	
	/**
	 * Writes the tile straight to its final path without the temp-file lock, and returns that path
	 * even when no image data came back and nothing was written.
	 */
	public File cacheTile(boolean realxd,
			TileMatrix tileMatrix, int tileRow, int tileCol) throws IOException {
		File cacheDir = getCacheDir(context, serviceId, realxd);
		String fileName = buildTilePath(cacheDir.getAbsolutePath(),
				wmtsService.isRgz(), getServiceHash(), layer.getIdentifier(),
				style.getStyle(), layer.getTimestamp(),
				getTileMatrixSet().getIdentifier(),
				tileMatrix.getIdentifier(), tileRow, tileCol,
				style.getFormat());
		File file = new File(fileName);
		GetTileRequest request = createTileRequest(
				tileMatrix.getIdentifier(), tileRow, tileCol);

			byte[] bytes = request.getImageData(null);
			if (bytes != null)
				FileUtils.writeByteArrayToFile(file, bytes);
		return file;
	}	
}
