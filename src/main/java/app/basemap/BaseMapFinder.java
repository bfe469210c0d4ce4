/*
 * Every call runs a ServiceRequest from ServiceRegistry through SessionClient.executeWithRelogin.
 * The module list comes from the module service; base map and module map checks, checksums and
 * downloads go to the mobile map service through call, which logs and returns null on any
 * exception, and fetch, which reads the answer into a target file and deletes that file on
 * failure.
 */
package app.basemap;

import app.net.status.SessionClient;
import app.remote.ServiceRegistry;
import app.remote.ServiceRequest;
import app.remote.io.FileInput;

import de.garverex.android.module.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

/**
 * Client of the server's "module" and "mobile_map" services: the module list, the base map
 * (basemap.jmp) and the map files of each module with their checksums. Map reads answer null
 * when the server call fails.
 */
public class BaseMapFinder {

	private static final String BASE_MAP = "basemap.jmp";

	/** Modules of the user that have a structure of one of the given types. */
	@SuppressWarnings("unchecked")
	public List<Module> findModules(SessionClient session, Integer[] structTypes) {
		// The service takes primitive ints, so the boxed array is copied; a null element throws on
		// unboxing.
		int[] filter = new int[structTypes.length];
		for (int i = 0; i < filter.length; i++) {
			filter[i] = structTypes[i];
		}
		Map<String, Object> args = new HashMap<>();
		args.put("struct_type_filter", filter);
		ServiceRequest<List<Map<String, Object>>> request = ServiceRegistry.moduleService.invoke("get_modules", args);
		// Unlike the map calls, exceptions are not caught here and reach the caller.
		session.executeWithRelogin(request);
		List<Module> modules = new ArrayList<>();
		// A null result yields an empty list, not null.
		if (request.getResult() != null) {
			for (Map<String, Object> info : request.getResult()) {
				modules.add(new Module(info));
			}
		}
		return modules;
	}

	/** Downloads the base map into dir/basemap.jmp; null on failure. */
	public File findBaseMap(SessionClient session, File dir) {
		return fetch(session, "get_base_map", new HashMap<>(), new File(dir, BASE_MAP));
	}

	public Boolean isBaseMapCurrent(SessionClient session, long crc) {
		Map<String, Object> args = new HashMap<>();
		args.put("checksum", crc);
		// The checksum is sent as a long; the answer is null when the call fails, so callers must
		// handle true, false and null.
		return (Boolean) call(session, "is_base_map_current", args);
	}

	public Long getBaseMapCrc(SessionClient session) {
		return (Long) call(session, "get_base_map_checksum", new HashMap<>());
	}

	/** The map locations of a module. */
	@SuppressWarnings("unchecked")
	public List<String> getModuleFileNames(SessionClient session, Integer moduleKey) {
		Map<String, Object> args = new HashMap<>();
		args.put("module_key", moduleKey);
		return (List<String>) call(session, "retrieve_module_maps", args);
	}

	/** Local file name of a module's map: key_location.jmp. */
	public String mapFileName(Integer moduleKey, String location) {
		// E.g. key 7 and location "north" give "7_north.jmp"; findMapFile stores the download
		// under this name.
		return moduleKey + "_" + location + ".jmp";
	}

	/** Downloads a module map into dir; null on failure. */
	public File findMapFile(SessionClient session, File dir, Integer moduleKey, String location) {
		return fetch(session, "get_module_map", mapArgs(moduleKey, location), new File(dir, mapFileName(moduleKey, location)));
	}

	public Boolean isModuleCurrent(SessionClient session, Integer moduleKey, String location, long crc) {
		Map<String, Object> args = mapArgs(moduleKey, location);
		args.put("checksum", crc);
		return (Boolean) call(session, "is_module_map_current", args);
	}

	public Long getModuleCrc(SessionClient session, Integer moduleKey, String location) {
		return (Long) call(session, "get_module_map_checksum", mapArgs(moduleKey, location));
	}

	/**
	 * Shared by download, checksum and current checks so all three name the map the same way; the
	 * map is fresh and mutable so a caller can add the checksum.
	 */
	private static Map<String, Object> mapArgs(Integer moduleKey, String location) {
		Map<String, Object> args = new HashMap<>();
		args.put("module_key", moduleKey);
		args.put("map_file", location);
		return args;
	}

	private static Object call(SessionClient session, String method, Map<String, Object> args) {
		try {
			ServiceRequest<Object> request = ServiceRegistry.mobileMapService.invoke(method, args);
			session.executeWithRelogin(request);
			return request.getResult();
		} catch (Exception e) {
			Logger.warn("mobile_map." + method + ": " + e.getMessage());
			return null;
		}
	}

	private static File fetch(SessionClient session, String method, Map<String, Object> args, File target) {
		try {
			ServiceRequest<File> request = ServiceRegistry.mobileMapService.invoke(method, args);
			// The answer is read through a FileInput on target, which is deleted below if anything
			// fails.
			request.setReader(new FileInput(target));
			session.executeWithRelogin(request);
			return request.getResult();
		} catch (Exception e) {
			Logger.warn("mobile_map." + method + ": " + e.getMessage());
			// Removes a partly written file so a failed download leaves no stale map behind.
			target.delete();
			return null;
		}
	}
}
