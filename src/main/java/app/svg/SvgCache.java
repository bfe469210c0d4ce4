package app.svg;

import org.tinylog.Level;
import logging.Logger;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Picture;

import svgrender.SvgStyle;
import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton Class
 * 
 * - Stores SVG symbols as bytes per module and per non map app - Lazy
 * creation of pictures from those SVG - Caches the pictures by symbol and
 * color code
 * 
 */
public class SvgCache {

	private static final FilenameFilter svgFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".svg");
		}
	};

	private static SvgCache instance = new SvgCache();

	private transient Map<String, byte[]> moduleSymbols;
	// for non map apps
	private transient Map<String, byte[]> appSymbols;

	private CopyOnWriteArraySet<Integer> moduleIds = new CopyOnWriteArraySet<Integer>();
	// svg for non map apps
	private CopyOnWriteArraySet<String> appKeys = new CopyOnWriteArraySet<String>();

	private Map<String, Picture> pictureCache = new ConcurrentHashMap<String, Picture>(
			32, 0.75F, 1);

	private List<String> cacheOrder = new ArrayList<String>(32);

	private Lock lock = new ReentrantLock();

	private Map<String, String> appPaths = new ConcurrentHashMap<String, String>(
			3);

	private void loadSymbolsFromDir(final Map<String, byte[]> targetMap, final File dir, final String prefix,
			Context ctx, int moduleId) {
		if (dir.exists() && dir.isDirectory()) {
			// Subfolder names are added to the key prefix, so "icons/a.svg" is stored under
			// "icons/a.svg".
			for (final String module : dir.list()) {
				if (module.endsWith(".svg")) {
					final byte[] svg = FileStorage.readBytesIn(ctx, dir,
							module);
					if (svg != null && svg.length > 0) {
						targetMap.put(prefix + module, svg);
					} else {
						Logger.warn("symbol file "
								+ dir.getAbsolutePath()
								+ File.separator
								+ module
								+ " for module "
								+ moduleId
								+ " could not be read. Original symbol path "
								+ prefix);
					}
				} else {
					File subdir = new File(dir, module);
					if (subdir.isDirectory()) {
						loadSymbolsFromDir(targetMap, subdir, prefix + module
								+ "/", ctx, moduleId);
					}
				}
			}
		} else {
			Logger.warn("symbol directory " + dir.getAbsolutePath()
					+ " for module " + moduleId
					+ " does not exist (or is no dir).");
		}
	}

	private StringBuilder appendPaintKey(StringBuilder res, Paint p) {
		res.append("_");
		if (p == null) {
			res.append("null");
		} else {
			res.append(p.getColor());
		}
		return res;
	}

	private String buildCacheKey(String symbol, Paint fill, Paint stroke,
			boolean offline, String packageName) {
		final StringBuilder sb;
		// Only offline keys carry the package prefix; with no paints the key is the bare symbol,
		// so "s" and "s_null_null" never collide with colored entries.
		if (offline) {
			sb = new StringBuilder(packageName).append("_").append(symbol);
		} else {
			sb = null;
		}

		if (fill != null || stroke != null) {
			final StringBuilder cur;
			if (sb == null) {
				cur = new StringBuilder(symbol);
			} else {
				cur = sb;
			}
			this.appendPaintKey(cur, fill);
			this.appendPaintKey(cur, stroke);

			return cur.toString();
		} else if (sb == null) {
			return symbol;
		} else {
			return sb.toString();
		}
	}

	private SvgCache() {

	}

	/**
	 * returns initialized svg cache
	 */
	public static SvgCache getInstance() {
		return instance;
	}

	private Integer parseModuleId(final String packageName) {
		try {
			final String[] spackage = packageName.split("\\.");
			// The id is the second dot-separated part, so "x.12.y" gives 12; a missing or
			// non-numeric part yields null, and matchesModule is then false.
			return Integer.valueOf(spackage[1]);
		} catch (Exception e) {
			return null;
		}
	}

	private String idToString(Integer id) {
		return id.toString();
	}

	private boolean matchesModule(Integer moduleId, String packageName) {
		// moduleId must not be null here, or this throws.
		return moduleId.equals(parseModuleId(packageName));
	}

	/**
	 * registers the symbol directory for a package, ignored if path is
	 * <code>null</code>
	 */
	public void registerAppPath(String packageName, String path) {
		if (path != null) {
			this.appPaths.put(packageName, path);
		}
	}

	/**
	 * Returns the SVG of a symbol as a {@link Picture}.
	 * 
	 * @param mcName
	 *            symbol name
	 * @return the SVG as a {@link Picture} or null, if unable to get the
	 *         {@link Picture}.
	 * @param fillColor
	 *            fill color for the svg or null, if no color change is wanted
	 * @param strokeColor
	 *            stroke color for the svg or null, if no color change is wanted
	 */
	public Picture getPicture(Context ctx, String mcName, Paint strokeColor,
			Paint fillColor, boolean offline, Integer moduleId,
			String packageName) {
		final boolean matchesModule = matchesModule(moduleId, packageName);
		final String mk = this.buildCacheKey(mcName, fillColor, strokeColor,
				matchesModule, packageName);
		// Lock-free fast path; the lookup is repeated under the lock so two threads missing
		// together parse the SVG only once.
		Picture pic = this.pictureCache.get(mk);
		if (pic != null) {
			return pic;
		}

		this.lock.lock();
		try {
			// and one more time while locking
			pic = this.pictureCache.get(mk);
			if (pic != null) {
				return pic;
			}

			final byte[] svg;
			// Symbols from a matching package's own directory take precedence over module symbols
			// of the same name.
			if (matchesModule) {
				// here's the actual svg
				svg = this.appSymbols == null ? null : this.appSymbols.get(mcName);
			} else {
				svg = null;
			}
			final byte[] d;
			if (svg != null) {
				// here's the actual svg
				d = svg;
			} else {
				// Throws NullPointerException if no module symbols were ever added; the catch
				// below logs it and null is returned.
				d = this.moduleSymbols.get(mcName);
			}
			if (d != null) {
				pic = SVG.getFromInputStream(new ByteArrayInputStream(d))
						.renderToPicture(
								SvgStyle.getInstance().filter(fillColor,
										strokeColor));
				this.pictureCache.put(mk, pic);
				// cacheOrder is a plain list and is only touched under the lock; it records
				// insertion order for eviction.
				this.cacheOrder.add(mk);
				// drop the oldest entry once the cache holds more than 300 pictures
				if (this.pictureCache.size() > 300) {
					this.pictureCache.remove(this.cacheOrder.remove(0));
				}
				return pic;
			}
			final StringBuilder msg = new StringBuilder("SVGCache symbol ").append(mcName)
					.append(" not available");
			if (matchesModule) {
				msg.append(" for ").append(packageName);
			}
			Logger.warn(msg.toString());
		} catch (Exception e) {
			final StringBuilder errMsg = new StringBuilder("SVGCache could not get symbol ")
					.append(mcName).append(" - key ").append(mk).append(" (")
					.append(offline ? "offline" : "online").append(")");
			if (matchesModule) {
				errMsg.append(" for ").append(packageName);
			}
			Logger.warn(errMsg.toString());
		} finally {
			this.lock.unlock();
		}
		return null;
	}

	/**
	 * passes the module's symbols over to addModuleSymbols without storing
	 * them.
	 */
	public void addModule(Integer moduleId, Map<String, byte[]> moduleMap) {
		this.addModuleSymbols(moduleId, moduleMap, false, null);
	}

	/**
	 * puts map into module cache. if symbol map is <code>null</code> only the
	 * module is registered.
	 *
	 * @param moduleMap
	 *            - svg content in byte[] for symbol (map can be null)
	 * @param store
	 *            - whether to store or not
	 * @param ctx
	 *            - required if store is <code>true</code>
	 */
	public void addModuleSymbols(Integer moduleId,
			Map<String, byte[]> moduleMap, boolean store, Context ctx) {
		// A null map still registers the module, so isAvailable reports it although no symbols
		// exist.
		if (moduleMap == null) {
			this.moduleIds.add(moduleId);
			return;
		}
		this.lock.lock();
		try {
			if (this.moduleSymbols == null) {
				// The first map passed in is kept as the live store and later merges write into it, so
				// the caller's map is changed too.
				this.moduleSymbols = moduleMap;
			} else {
				this.moduleSymbols.putAll(moduleMap);
			}
		} finally {
			this.lock.unlock();
		}
		this.moduleIds.add(moduleId);
		if (store) {
			// Each module's files go under a subfolder named by its id, which is where loadSymbols
			// reads them back.
			final String subDir = this.idToString(moduleId);
			for (Map.Entry<String, byte[]> entry : moduleMap.entrySet()) {
				if (!FileStorage.writeFile(ctx, subDir, entry.getKey(),
						entry.getValue())) {
					Logger.warn("could not store svg " + entry.getKey()
							+ " for module " + moduleId);
				}
			}
		}
	}

	public void loadSymbols(final Context ctx, Integer moduleId,
			final String packageName) {
		final String path = this.appPaths.get(packageName);
		// Without a registered path, or when the package doesn't belong to this module, symbols
		// load from the module-id folder in app storage.
		if (path == null || !this.matchesModule(moduleId, packageName)) {
			// the directory structure follows the module syntax
			final File folder = FileStorage.resolveFile(ctx,
					this.idToString(moduleId));
			final Map<String, byte[]> smap = new HashMap<String, byte[]>();
			this.loadSymbolsFromDir(smap, folder, "", ctx, moduleId);
			this.lock.lock();
			try {
				if (this.moduleSymbols == null) {
					this.moduleSymbols = smap;
				} else {
					this.moduleSymbols.putAll(smap);
				}
			} finally {
				this.lock.unlock();
			}
			Logger.log(Level.TRACE, "SVGCache offline adding " + smap.size()
					+ " symbols as bytes for module " + moduleId);
			this.moduleIds.add(moduleId);
		} else {
			final File folder = new File(path);
			if (folder.exists() && folder.isDirectory()) {
				// Only top-level .svg files are read here; keys are bare file names with no
				// subfolder prefix.
				String[] svgList = folder.list(svgFilter);
				Map<String, byte[]> smap = new HashMap<String, byte[]>(
						svgList.length);
				for (String svgfile : svgList) {
					final byte[] svg = FileStorage.readBytes(folder, svgfile);
					if (svg != null && svg.length > 0) {
						smap.put(svgfile, svg);
					} else {
						Logger.warn("symbol file "
								+ folder.getAbsolutePath()
								+ File.separator
								+ svgfile
								+ " for non map app "
								+ packageName
								+ " could not be read.");
					}
				}
				Logger.log(Level.TRACE, "SVGCache offline adding "
						+ smap.size() + " symbols as bytes for non map app "
						+ packageName);
				this.lock.lock();
				try {
					if (this.appSymbols == null) {
						this.appSymbols = smap;
					} else {
						this.appSymbols.putAll(smap);
					}
				} finally {
					this.lock.unlock();
				}
				// The package is marked available even if every file failed to read.
				this.appKeys.add(packageName);
			} else {
				Logger.warn("directory " + folder.getAbsolutePath()
						+ " for non map app " + packageName
						+ " does not exist (or is no dir).");
			}
		}
	}

	/**
	 * Returns true if module is available with following rules
	 * 
	 * offline + package matching the module -> only available after
	 * loadSymbols loaded it from the registered path; otherwise -> available,
	 * if module has been added.
	 * 
	 * A package matches the module if its second dot-separated part is the
	 * module id, see parseModuleId(String).
	 */
	public boolean isAvailable(Integer moduleId, String packageName,
			boolean offline) {
		// Offline matching packages depend solely on loadSymbols having run; other cases check the
		// module registry.
		if (offline && packageName != null
				&& this.matchesModule(moduleId, packageName)) {
			// here: offline && map app -> return found by loading symbols
			// (loadSymbols)
			return this.appKeys.contains(packageName);
		} else {
			return this.moduleIds.contains(moduleId);
		}
	}

	/**
	 * Symbol maps are cleared in place rather than dropped, so any map handed to addModuleSymbols
	 * is emptied as well.
	 */
	public void reset() {
		this.moduleIds.clear();
		this.appKeys.clear();
		this.pictureCache.clear();
		this.cacheOrder.clear();
		this.appPaths.clear();
		if (this.moduleSymbols != null) {
			this.moduleSymbols.clear();
		}
		if (this.appSymbols != null) {
			this.appSymbols.clear();
		}

	}
}
