/*
 * Imports a module's table structure and records from a server into local feature stores, driven
 * by an XML import description read from the app assets. The main imp method resolves the base map
 * SRID and reads the description. It optionally creates and fills the user-defined-field tables,
 * then walks the described tables in order: it builds a request, creates the local store, loads
 * rows (all, by explicit ids, or block-wise by parent ids) and adds indexes. After the loop it
 * runs the description's SQL statements and records what was imported in shared preferences. The
 * service client, cancel token and context are kept in fields set at the start of imp and read by
 * helpers called later, so those helpers depend on imp having started. Static helpers read and
 * write the preference entries describing the last import, the installed version and the
 * connection used.
 */
package de.garverex.android.exchange;


import de.garverex.android.map.R;
import app.basemap.BaseMapFinder;

import app.cache.ModulePrefs;

import app.task2.CancelToken;

import app.config.AppConstants;

import app.feature.FeatureAttributes;
import app.feature.FeatureIterator;
import app.feature.FeatureSchema;

import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;
import app.feature2.FeatureRequest;

import app.layer.LayerException;

import logging.Logger;

import org.tinylog.Level;

import app.net.status.SessionClient;
import app.sql.SqlFilters;

import app.ui2.UiHelper;

import app.util.ConnectionManager;
import app.util.DateFormats;
import app.util.ExchangePrefs;
import app.util.ScaleUtil;
import app.util.TaskModelHelper;
import app.util.PhotoCache;
import app.util.ModelLoader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.thoughtworks.xstream.XStream;

import de.garverex.android.exchange.export.ConnectionInfo;
import de.garverex.android.feature.Feature;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.mobile.mobile.lib.model.base.models.BaseXStreamUtil;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Column;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Import;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Index;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Table;
import de.garverex.riwajump.model.TaskModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Subclasses can change the parsed import description through adjustImporter; the rest of the flow
 * is fixed here.
 */
public class ExchangeImporter {

	private final AppConstants constants;
	/**
	 * Sent to the server as a string with each feature request, stored as the installed version
	 * after a finished import, and compared in isAppNew.
	 */
	private int appVersion;
	
	/**
	 * Set by imp and read later by importUDFTables and getHsp, so it stays null until the first
	 * import starts.
	 */
	private SessionClient hsp = null;
	/**
	 * Set by imp and checked by handleSqlStatements and importUDFTables; getCanceler returns null
	 * before the first import.
	 */
	private CancelToken canceler = null;
	/**
	 * Set by imp; adjustFeatureSchemaForUserDefinedData and handleSqlStatements use it instead of
	 * a passed context.
	 */
	private Context ctx = null;
	/**
	 * Obtained on first use in info and then reused for every later progress message.
	 */
	private SyncStatusManager syncStatusManager;
    
	/**
	 * Maps a table name to its primary key field; applied as the request label and as column
	 * aliases of every local provider, so it must be set before imp runs; null means neither is
	 * applied.
	 */
	private Map<String, String> primaryKeys = null;

	/**
	 * Appended to the survey key, plus ".<appName>" when given, by getPreferenceImportedTablesKey.
	 */
	private static final String PREFERENCE_KEY_IMPORTED_TABLES_SUFFIX = ".de.garverex.exchange.importedtables";
	/**
	 * Still written with the formatted import date beside the ExchangePrefs import time and
	 * removed together with it.
	 */
	@Deprecated
	private static final String PREFERENCE_KEY_IMPORT_DATE = ".de.garverex.exchange.importdate";

	/**
	 * 180 days in milliseconds, the minimum age of error and photo files removed by the cleanup
	 * helpers.
	 */
	private static final long DURATION_BEFORE_DELETE = DateUtils.DAY_IN_MILLIS * 180;
	/**
	 * Fid lists longer than this are split into several requests in prepareFitList: 500 ids go in
	 * one request, 501 ids need more than one.
	 */
	private static final int IMPORT_FID_FILTER_LIST_LIMIT = 500;
	private static final String USER_DEFINED_FIELDS_FILE_NAME = "udf.xml";
	private static final String IMPORT_FILE_NAME = "db.xml";
	private static final String ASSETS_SUB_DIR_DATASTRUCTURE = "datastructure";
	/**
	 * Placeholder searched for in view statements; the digits after it name the dialog whose
	 * user-defined columns replace it.
	 */
	private static final String ID_UDF_IN_VIEW_MARKER = "#idUdfDialog="; 
	
	/**
	 * Decides how an extra table filter is joined with the filter from the import description.
	 */
	public enum FilterJoin {
		AND, OR
	}


	/**
	 * Extra SQL filter for one table, looked up by table name in the filterMapByTable passed to
	 * the import methods.
	 */
	public static class TableFilter {

		private String filter;
		private FilterJoin filterJoin;

		public TableFilter(String filter, FilterJoin filterJoin) {

			this.filter = filter;
			this.filterJoin = filterJoin;
		}

		public String getFilter() {
			return filter;
		}

		/**
		 * Returns the connective with surrounding spaces so it can be put between two bracketed
		 * filters; null when no join is set.
		 */
		public String getJoinText() {
			if (filterJoin == FilterJoin.AND) {
				return " and ";
			} else if (filterJoin == FilterJoin.OR) {
				return " or ";
			}
			return null;		
		}
	}


	public ExchangeImporter(AppConstants constants, int appVersion) {
		this.constants = constants;
		this.appVersion = appVersion;
	}


	/**
	 * Method for extending the import process. To be overwritten in subclasses, e.g. when extending the import structure at runtime. 
	 */
	public Import adjustImporter(Context context, Import importer) {
		// Default returns the description unchanged; imp calls it after the user-defined-field
		// tables are loaded and before the table loop.
		return importer;
	}

	/**
	 * Same as the two-argument form, but first shows the base-map progress message when a dialog
	 * is given.
	 */
	private int retrieveSrid(Context ctx, SessionClient serviceProvider, ProgressDialog progressDialog) throws LayerException {
		if (progressDialog != null) {
			UiHelper.setProgressMessageRes(R.string.progress_reading_base_map, ctx, progressDialog);
		}
		return retrieveSrid(ctx, serviceProvider);
	}
	
	/**
	 * Looks for a base map in the module data directory; only when one is found is the task model
	 * "basemap.jmp" loaded from there, and its SRID must be set as an integer. A missing map, a
	 * failed load or a missing SRID all end in a LayerException.
	 */
	private int retrieveSrid(Context ctx, SessionClient serviceProvider) throws LayerException {
		File dataDirFile = ModulePrefs.getDataDirFile(ctx);
		File basemapFile = (new BaseMapFinder()).findBaseMap(serviceProvider, dataDirFile);
		TaskModel basemap = null;

		if (basemapFile != null) {
			try {
				basemap = (new ModelLoader()).deserializeTask(ctx, dataDirFile, "basemap.jmp", false);
			} catch (Exception e) {
				Logger.error(e);
				// A LayerException is rethrown as it is so its message reaches the caller; any
				// other exception is wrapped with its message.
				if (e instanceof LayerException) {
					LayerException layerException = (LayerException) e;
					throw layerException;
				} else {
					throw new LayerException(e.getMessage(), e);
				}
			}	
		}

		if (basemap == null) {
			throw new LayerException("Could not load base map.");
		} else {
			Integer srid = TaskModelHelper.getSrid(basemap);
			if (srid == null) {
				throw new LayerException("invalid crs/srid/epsg in base map (has to be defined as integer)");
			}
			
			return srid;
			
		}
	}


    /**
     * Puts the given filter and the table's combined filter into brackets joined by "and": filter
     * "a=1" with table filter "b=2" gives "(a=1) and (b=2)"; a blank table filter returns the
     * given filter unchanged.
     */
    public String addFilter(Table table, String filter, Map<String, TableFilter> filterMapByTable) {
     	
		String filterAdded;
		
		String tableFilter = addFilter(table, filterMapByTable);
		if (tableFilter != null && tableFilter.trim().length() > 0) {
			filterAdded = "(" + filter + ") and (" + tableFilter + ")";
		} else {
			filterAdded = filter;
		}
		
		return filterAdded;
	}

    /**
     * Combines the description's table filter with a per-table override: "x>0" and
     * TableFilter("y=1", OR) give "(x>0) or (y=1)". With no description filter the override is
     * used alone; with no map or no entry the description filter is returned, which may be null.
     */
    public String addFilter(Table table, Map<String, TableFilter> filterMapByTable) {
		
		String filterText = table.getFilter();
		
		if (filterMapByTable != null) {
			TableFilter tableFilter = filterMapByTable.get(table.getName());		
			if (tableFilter != null) {
				if (ScaleUtil.isNotBlank(filterText)) {
					filterText = "(" + filterText + ")" + tableFilter.getJoinText() + "(" + tableFilter.getFilter() + ")";
				} else {
					filterText = tableFilter.getFilter();
				}
			}
		}
		
		return filterText;
	}

    /**
     * Re-imports the given ids of one table without extra filters.
     */
    public Import imp(Context context, SessionClient serviceProvider, CancelToken canceler, ProgressDialog progressDialog, String tableName, List<String> ids) throws LayerException {
    	return imp(context, serviceProvider, canceler, progressDialog, tableName, ids, null);
    }

    /**
     * Wraps the single table and its ids into a map; a null table name leaves the map null, which
     * the main imp treats as a full import.
     */
    public Import imp(Context context, SessionClient serviceProvider, CancelToken canceler, ProgressDialog progressDialog, String tableName, List<String> ids, Map<String, TableFilter> filterMapByTable) throws LayerException {
    	Map<String, List<String>> idsByTable = null;
    	if (tableName != null) {
    		idsByTable = new HashMap<String, List<String>>();
    		idsByTable.put(tableName, ids);
    	}    	
    	return imp(context, serviceProvider, canceler, idsByTable, filterMapByTable, progressDialog);    	
    }	

    
    /**
     * Null table and ids make this a full import without extra filters.
     */
    public Import impAll(Context context, SessionClient serviceProvider, CancelToken canceler, ProgressDialog progressDialog) throws LayerException {
    	return imp(context, serviceProvider, canceler, progressDialog, null, null);
    }

    /**
     * Full import with per-table extra filters.
     */
    public Import impAll(Activity activity, SessionClient serviceProvider, CancelToken canceler, ProgressDialog progressDialog, Map<String, TableFilter> filterMapByTable) throws LayerException {
    	return imp(activity, serviceProvider, canceler, progressDialog, null, null, filterMapByTable);
    }

    public Import reImpLastImported(Activity activity, SessionClient serviceProvider, CancelToken canceler, ProgressDialog progressDialog, String parentTableName) throws LayerException {
    	return reImpLastImported(activity, serviceProvider, canceler, progressDialog, parentTableName, null);
    }

    /**
     * Repeats the last import as stored by updatePreferenceImported: a set holding only the marker
     * "completely" triggers a full import, any other set is used as ids of parentTableName.
     * Returns null and logs an error when nothing is stored.
     */
    public Import reImpLastImported(Activity activity, SessionClient serviceProvider, CancelToken canceler, ProgressDialog progressDialog, String parentTableName, Map<String, TableFilter> filterMapByTable) throws LayerException {

    	Import importer = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Set<String> set = prefs.getStringSet("de.garverex.import.last", null); 
		if (set == null || set.size() == 0) {
			Logger.error("could not determine last imported ids for re-importing");
		} else {
			if (set.size() == 1 && set.contains("completely")) {
				importer = impAll(activity, serviceProvider, canceler, progressDialog, filterMapByTable);
			} else {
				List<String> ids = new ArrayList<String>(set);
				importer = imp(activity, serviceProvider, canceler, progressDialog, parentTableName, ids, filterMapByTable);
			}  
		}

		return importer;
    }


	/**
	 * Main import flow; the per-table steps are documented inline. Cancellation returns the
	 * description early without updating the import preferences, while a table failure or a failed
	 * SQL run throws a LayerException.
	 */
	public Import imp(Context context, SessionClient serviceProvider, CancelToken canceler, Map<String, List<String>> idsByTable, Map<String, TableFilter> filterMapByTable, ProgressDialog progressDialog) throws LayerException {

		// Removes the stored list of imported tables up front, so an aborted import leaves no list
		// behind; it is written again only at the end of a run that was not canceled.
		String pkNameOld = constants.getSurveyKey();
		if (pkNameOld != null) {
			removePreferenceImportedTablesKey(context, constants.getSurveyKey(), constants.getCacheKey());
		}
		
		// These fields must be set before importUDFTables and handleSqlStatements run, because
		// both read them instead of taking parameters.
		this.hsp = serviceProvider;
		this.canceler = canceler; 
		this.ctx = context;

		// Only a null map means a full import; an empty map sends every table through the
		// child-table branch below.
		boolean isAllImport = idsByTable == null;
		Set<String> tableNamesLoaded = new HashSet<String>();

		// Fails before any store is touched when no usable base map SRID exists.
		int srid = retrieveSrid(context, serviceProvider, progressDialog);
		
		Logger.info("import using srid/epsg " + srid);
		
		// The table loop below walks this list, taken before adjustImporter runs.
		Import importer = readImportFile(context);    	
		List<Table> tables = importer.getTables();

		// Module and structure keys go into every feature request and every progress message.
		int moduleKey = constants.getSurveyId(); 
		int structureKey = constants.getLayerId();

       // if user defined fields ("UDF") are enabled, create the corresponding feature stores for the local DB.
       if (importer.isUserDefinedFieldsEnabled()) {
           // Runs before the main tables because adjustFeatureSchemaForUserDefinedData reads the
           // user-defined-field definitions from the store loaded here.
           importUDFTables(context, moduleKey, structureKey, tableNamesLoaded);
       }
       
		importer = adjustImporter(context, importer);
		
		if (isCanceled(canceler)) {
			return importer;
		}

		// set the module name as status info for the status center
		String msg = context.getString(R.string.status_import_module, context.getString(R.string.module_name));
		// Passes -1 for both progress values because this message carries no table counts.
		info(context, moduleKey, msg, -1, -1);

		// disable storing geometry meta data
		FeatureProvider.enableCacheGeomMetadata(context, false);
		try {

		int tableCountTotal = tables.size();
		int tableCount = 0;
		
		// Stays empty unless a table fails; the loop then breaks and the message is thrown after
		// it.
		String errorMessage = "";
		// Ids loaded per table; child tables read their parent's list here, so a parent must come
		// before its children in the description.
		Map<String, List<String>> importedIdsByTable = new HashMap<String, List<String>>();
		// Becomes true at the first table whose local store reports changed ids; later tables skip
		// that check.
		boolean hasChanges = false;
		// ids of an explicit re-import, memorized as last import
		Set<String> importedIds = null;
		
		// Maps a dialog id to the user-defined column names added to schemas, used later to expand
		// view placeholders.
		Map<Integer, List<String>> udfBlock = new HashMap<Integer, List<String>>();
		

		for (Table table : tables) {

			if (isCanceled(canceler)) {
				return importer;
			}

			tableCount++;
			String tableName = table.getName();

			msg = context.getString(R.string.status_import_table_progress, context.getString(R.string.module_name), tableCount, tableCountTotal);
			info(context, moduleKey, msg, tableCount, tableCountTotal);

			Column[] columns = table.getColumns();
			
			FeatureRequest request = new FeatureRequest();

			request.setTypeName(tableName);
			request.setModuleKey(moduleKey);
			request.setStructureKey(structureKey);
			request.setAttributes(getColumnNames(columns));
			request.setKey(constants.getCacheKey());

			// The primary key field of this table, if configured, is sent as the request label.
			Map<String, String> primaryKeyFields = primaryKeys; 			
			if (primaryKeyFields != null) {
	
				String pkField = primaryKeyFields.get(tableName);
				if (pkField != null && !pkField.isEmpty()) {
					request.setLabel(pkField);
				}
			}

			// True only for a table named in the explicit id map.
			boolean hasIds = idsByTable != null && idsByTable.containsKey(tableName);

			boolean loadData; // whether data has to be loaded from the server at all
			boolean loadBlockWise; // load child table records block-wise by the ids of the parent table
			boolean cacheIdsOnInsert;

			// Full import: every table is loaded completely, narrowed only by its filters.
			if (isAllImport) {
				request.setFilter(addFilter(table, filterMapByTable));
				loadBlockWise = false;
				loadData = true;
				cacheIdsOnInsert = false;
			} else if (hasIds) {
				// this is explicit re-imports
				List<String> ids = idsByTable.get(tableName);
				// A table named without ids gets an empty list and so an empty fid filter.
				if (ids == null) {
					ids = new ArrayList<String>(0);
				}
				// With a filter not every given id may be loaded, so ids are taken from the actual
				// inserts; without one the given ids are cached directly for child tables.
				String tableFilter = addFilter(table, filterMapByTable);
				if (ScaleUtil.isNotBlank(tableFilter)) {
					// ids get cached while inserting
					cacheIdsOnInsert = true;
				} else {
					Logger.log(Level.TRACE, "start table with " + ids.size() + " ids");
					importedIdsByTable.put(tableName, ids);
					cacheIdsOnInsert = false;
				}
				String fids = SqlFilters.joinIds(ids.toArray(new String[ids.size()]));
				request.setFidFilter(fids);
				request.setFilter(tableFilter);
				// Loading is skipped only when joining the ids yields no fid filter.
				loadData = fids != null;
				loadBlockWise = false;
			} else {
				// this can be a normal sub-table OR, e.g., a new table added in updated import.xml
				// determine whether we have to load data
				if (!table.isLoadAll()) {
					// A table not marked load-all is loaded only through a configured parent table
					// and foreign key column.
					String parentTableNameReferenced = table.getParentTableName();
					String parentFkColumnName = table.getParentFkColumn();
			
					if (parentTableNameReferenced != null && parentTableNameReferenced.trim().length() > 0 && parentFkColumnName != null && parentFkColumnName.trim().length() > 0) {
						// Without a cached id list for the parent the whole loop stops with an
						// error for this table.
						List<String> ids = importedIdsByTable.get(parentTableNameReferenced);
						if (ids == null) {
							Logger.error("could not import features for " + tableName + " - didn't find id list for referenced " + parentTableNameReferenced);
							errorMessage = context.getString(R.string.error_import_table, tableName);
							break;
						}
						// A parent without ids means nothing to load; an empty list is still
						// cached when the table caches ids, so its own children find an entry and
						// skip instead of failing.
						if (ids.size() == 0) {	
							if (table.isCacheIds()) {
								importedIdsByTable.put(tableName, new ArrayList<String>(0));
							}
							loadData = false;
							loadBlockWise = false;
						} else {
							loadData = true;
							loadBlockWise = true;
						}
					} else {
						// No parent reference: the store is created below but no data is loaded.
						loadBlockWise = false;
						loadData = false;
					}
				} else {
					// Load-all child tables are loaded completely with their filters, like a full
					// import.
					request.setFilter(addFilter(table, filterMapByTable));
					loadBlockWise = false;
					loadData = true;
				}
				// Only the explicit id branch can set this.
				cacheIdsOnInsert = false;
			}

			// The store name is the cache key set on the request above.
			String storeName = request.getKey();

			FeatureProvider.useExtraNamespace(context, constants.getTileName(),
				storeName, "", null);
			
			// The provider prefixes the store name as described in createLocalFeatureProvider.
			FeatureProvider localFeatureProvider = createLocalFeatureProvider(storeName);
			
			localFeatureProvider.setSrid(srid);

			if (isCanceled(canceler)) {
				return importer;
			}

			// Built from the description's columns; columns named "_synchronized" stay in the
			// schema although getColumnNames leaves them out of the request.
			FeatureSchema schema = createFeatureSchema(tableName, columns);
			
			
			// User-defined columns are appended to the schema, then the column array and the
			// requested attributes are rebuilt from it, so the server sends and the store receives
			// these fields too.
			if (importer.isUserDefinedFieldsEnabled())
			{
		        // Zero or a negative id means the table has no user-defined fields and the schema
		        // stays unchanged.
		        int dialogId = table.getIdUserDefinedFieldsDialog();
		        
		        adjustFeatureSchemaForUserDefinedData(localFeatureProvider, schema, moduleKey, structureKey, dialogId, udfBlock); 

			    int size = schema.getNames().size();
	            columns = new Column[size];
		        for(int i = 0; i < size; i++){
		        	String name = schema.getNames().get(i);
		        	Class type = schema.getType(i);
		            
		            columns[i] = new Column(name, type);
		        }
                // update request
		        request.setAttributes(schema.getNames().toArray(new String[0]));

			}
			
			// Changed ids are read from the local data before the store for this table is created
			// in the next step.
			if (!hasChanges) {				
				Set<Integer> changedFeatureIds = localFeatureProvider.getChangedIds(context, schema.getSchemaName());
				hasChanges = !changedFeatureIds.isEmpty();
			} 

			// With cascading deletion the store also records the parent table, its foreign key and
			// the parent's primary key column.
			if (importer.isCascadingDeletionEnabled()) {
				//retrieve parent table of currently loaded table
				Table finalTable = table;
				// Finds the description of the parent table by name; its primary key column is
				// null when the parent is not in the description.
				List<Table> grandParentTable = tables.stream().filter(t -> t.getName().equals(finalTable.getParentTableName())).collect(Collectors.toList());
				String pkParentColumnName = grandParentTable.isEmpty() ? null : grandParentTable.get(0).getPkColumn();

				//create simple saveable feature store (without views) with metainformation for cascading deletion
				localFeatureProvider.createFeatureStoreWithOptions(context, schema, table.getParentFkColumn(), table.getParentTableName(), pkParentColumnName);
			} else {
				//create simple saveable feature store (without views)
				localFeatureProvider.createFeatureStore(context, schema);
			}
			
			// The schema name is recorded even when no data is loaded for it.
			tableNamesLoaded.add(schema.getSchemaName());

			if (isCanceled(canceler)) {
				return importer;
			}

			// now let's proceed with data loading
			if (loadData) {
				// One client per loaded table, carrying the module and structure keys and the app
				// version.
				ExchangeClient client = new ExchangeClient(serviceProvider, request.getModuleKey(), request.getStructureKey(), "" + appVersion);
				try {
					if (isCanceled(canceler)) {
						return importer;
					}

					// Only tables of an explicit id import add their loaded ids to the last-import
					// set; hasIds is false on a full import anyway.
					boolean collectIds = hasIds && !isAllImport;
					if (loadBlockWise) {
						// load child table based on filter consisting of chunks of parent table ids 
						String parentTableName = table.getParentTableName();

						List<String> parentTableIds = importedIdsByTable.get(parentTableName);
						// The parent's ids are split into blocks; each block becomes an IN clause
						// on the foreign key column, combined with the table filter, and
						// overwrites the request filter before that block is loaded.
						List<List<String>> listIds = SqlFilters.splitIntoBlocks(parentTableIds);

						// Used for log and progress text only.
						int listIdsCount = listIds != null ? listIds.size() : 0;
						String s = "preparing load of " + tableName + " with " + (parentTableIds != null ? parentTableIds.size() : "no") + " ids for reference " + parentTableName + " in " + listIdsCount + " blocks"; 
	    			    Logger.log(Level.TRACE, s);
	    			    
						int blockCount = 0;
						for (List<String> blockIds : listIds) {
			    			blockCount++;

			    		    msg = context.getString(R.string.status_import_table_progress, context.getString(R.string.module_name), tableCount, tableCountTotal);
			    		    msg += " (Block " + blockCount + "/" + listIdsCount + ")";
			    		    info(context, moduleKey, msg, tableCount, tableCountTotal);
					    	
					    	String andIdsBlockWise = SqlFilters.buildInClause(table.getParentFkColumn(), blockIds);
					    	String filter = addFilter(table, andIdsBlockWise, filterMapByTable);
					    	
					    	request.setFilter(filter);
							
							// The last-import set is passed in and returned by each call, so ids
							// gather over all blocks and tables.
							importedIds = insertData(canceler, client, serviceProvider, context, request, table, localFeatureProvider, columns, collectIds, cacheIdsOnInsert, importedIds, importedIdsByTable);
						}
						
					} else {
						importedIds = insertData(canceler, client, serviceProvider, context, request, table, localFeatureProvider, columns, collectIds, cacheIdsOnInsert, importedIds, importedIdsByTable);
					}
				} catch (LayerException e) {
					Logger.error(e);
					errorMessage = context.getString(R.string.error_import_table, tableName);
					break;
				}
			}
			
			if (isCanceled(canceler)) {
				return importer;
			}

    		// Indexes are created after the data has been inserted.
    		Index[] indexes = table.getIndexes();
    		if (indexes != null) {
    			for (Index index : indexes) {
        			if (isCanceled(canceler)) {
        				return importer;
        			}
        			localFeatureProvider.createIndex(context, tableName, index.getName(), index.getColumnNames());
    			}
    		}

			// A spatial index is created only when the schema has a geometry column.
			int iGeomColumn = schema.getGeometryIndex();
			if (iGeomColumn >= 0) {
    			if (isCanceled(canceler)) {
    				return importer;
				}
				
				localFeatureProvider.createSpatialIndex(context, schema, schema.getName(iGeomColumn));
			}
		}

		if (hasChanges) {
			Logger.info("Local data has been deleted. For more information, see the technical log at de.garverex.android.map.");
		}
		
		// Table errors are thrown before any SQL statement runs.
		if (!errorMessage.isEmpty()) {
			throw new LayerException(errorMessage);
		}

		// Views are created only after all tables exist; their names are added to the list of
		// imported tables.
		errorMessage = handleSqlStatements(importer, tableNamesLoaded, udfBlock);
		
		if (isCanceled(canceler)) {
			return importer;
		}

		if (!errorMessage.isEmpty()) {
			throw new LayerException(errorMessage);
		}

		// Refreshes the provider's cache once all stores and views exist.
		FeatureProvider.updateCache(context);
		
		//reenable geometry meta cache for subsequent transactions
    	FeatureProvider.enableCacheGeomMetadata(context, true);
    	
		// The import preferences are written only for a run not canceled up to here: imported
		// table list, installed version, last imported ids, user, date and SRID.
		if (!isCanceled(canceler)) {
			updatePreferenceAppTables(context, tableNamesLoaded);
			updateLastInstalledVersion(context, constants.getSurveyKey(), appVersion);
			updatePreferenceImported(context, isAllImport, importedIds);        	

			updatePreferenceImportUser(context);
			updatePreferenceImportDate(context, constants.getSurveyKey(), constants.getCacheKey());
			updatePreferenceSrid(context, srid);
        }

		return importer;
		} finally {
			// Runs on every exit from the try block, including the early returns on cancellation.
			FeatureProvider.enableCacheGeomMetadata(context, true);
		}
	}

	


	/**
	 * Collects the view names of the description's SQL statements, expands user-defined-field
	 * placeholders in those statements, then runs all statements in one call. Returns "" on
	 * success or cancellation and an error text when running them fails.
	 */
	private String handleSqlStatements(Import imp, Set<String> tableNames, Map<Integer, List<String>> udfBlock) {
		String errorMessage = "";
		String[] statements = imp.getSqlStatements();
		String viewName;
		if (statements != null && statements.length > 0) {			
			for (int i = 0; i < statements.length; i++) {
				if (isCanceled(canceler)) {
					return "";
				}
				String statement = statements[i];
				// Only statements starting with "create view " yield a name; other statements are
				// run unchanged.
				viewName = getViewName(statement);
				if (!viewName.isEmpty()) {
					tableNames.add(viewName);
					if (imp.isUserDefinedFieldsEnabled())
					{
						// The expanded text is written back into the array that is then run.
						statements[i] = checkSqlStatementForUdfDeclarationAndModify(statement, udfBlock);
					}
				}
			}
			
			// A provider without a store name, used only to run the statements.
			FeatureProvider p = new FeatureProvider(constants.getTileName(), null);
			if (!p.executeLegacySqls(ctx, statements)) {
				errorMessage = ctx.getString(R.string.error_import_data);
			}
		}
		return errorMessage;
	}
	
	
	/**
	 * Creates the local stores of the user defined fields tables and loads their data.
	 */
	private void importUDFTables(Context context, int moduleKey, int structureKey, Set<String> tableNamesLoaded)
			throws LayerException {
		// set the module name as status info for the status center
		String msg = context.getString(R.string.status_import_module, context.getString(R.string.udf_module_name));
		info(context, moduleKey, msg, -1, -1);

		String tableName;
		Column[] columns;
 		// Reads udf.xml from the assets; the client uses the hsp field, so this must run after imp
 		// has set it.
 		Import udfImport = readUDFImportFile(context);
 		ExchangeClient client = new ExchangeClient(hsp, moduleKey, structureKey, "" + appVersion);

		// Same store name as the main tables, so both end up under the same store.
		String storeName = constants.getCacheKey();
		
		FeatureProvider.useExtraNamespace(context, constants.getTileName(),
			storeName, "", null);
		
		FeatureProvider localFeatureProvider = createLocalFeatureProvider(storeName);
		 
		List<Table> udfTables = udfImport.getTables();
		int udfTablesCount = udfTables.size();
		int udfTableCount = 0;
		
		for (Table udfTable : udfTables) {
		    udfTableCount++;			                	
            msg = context.getString(R.string.status_import_table_progress, context.getString(R.string.udf_module_name), udfTableCount, udfTablesCount);
            info(context, moduleKey, msg, udfTableCount, udfTablesCount);
            
			tableName = udfTable.getName();

			columns = udfTable.getColumns();

			 // User-defined-field tables get no extra columns and are always loaded completely.
			 FeatureSchema schema = createFeatureSchema(tableName, columns);
	            
		    localFeatureProvider.createFeatureStore(context, schema);
			tableNamesLoaded.add(schema.getSchemaName());

				FeatureRequest request = new FeatureRequest();

				request.setTypeName(udfTable.getName());
				request.setModuleKey(moduleKey);
				request.setStructureKey(structureKey);
				request.setAttributes(getColumnNames(columns));
				request.setKey(storeName);

				// No fid list is passed, so exactly one request is made per table.
				List<FeatureIterator> its = prepareFitList(client, hsp, request, canceler, null);
				
				for (FeatureIterator it : its) {
					// A null result from the insert counts as failure and aborts the whole import
					// before the main tables.
					if (localFeatureProvider.insertFeatures(context, it, udfTable.getName(), columns, canceler, true) == null) {
						throw new LayerException(context.getString(R.string.error_import_data));
					}
				}

		}
	}

	/**
	 * Adds the user defined fields of the given dialog to the feature schema and keeps their column names by dialog id
	 * @param featureProvider The feature provider
	 * @param schema The feature schema
	 * @param moduleKey The module key
	 * @param structureKey The stucture key
	 * @param idUserDefinedField The dialog id
	 * @param udfBlock The column names by dialog id
	 */
	private void adjustFeatureSchemaForUserDefinedData(FeatureProvider featureProvider, FeatureSchema schema, int moduleKey, int structureKey, int idUserDefinedField, Map<Integer, List<String>> udfBlock){
		String tableName;

		// Only positive dialog ids add columns and get an entry in udfBlock.
		if (idUserDefinedField > 0) {
			// add udf fields to table
			udfBlock.put(idUserDefinedField, new ArrayList<>());
			
			FeatureRequest request = new FeatureRequest();
			
			tableName = "riwa_udf";
			request.setTypeName(tableName);
			request.setModuleKey(moduleKey);
			request.setStructureKey(structureKey);
			request.setAttributes(new String[]{ "field_type", "column_name"});
			request.setKey(constants.getCacheKey());
			
			// Selects the definitions of this dialog from the user-defined-field definition table
			// loaded by importUDFTables.
			String filter= "id_udf_dialog = " + idUserDefinedField;

			request.setFilter(filter);
			
			
			// Uses the ctx field set by imp.
			FeatureIterator it = featureProvider.queryFeaturesByQuery(ctx, request);
			while (it.hasNext()) {

				Feature feature = it.next();						
				// Column names are lower-cased before they go into the schema and into udfBlock.
				String coulmnName = feature.getString("column_name").toLowerCase();
				// The switch uses the value stored in "field_type".
				int fieldType = (int) Double.parseDouble(feature.getString("field_type").trim());
				
				// The field type is parsed as a number first, so "2.0" becomes 2: types 1 and 5
				// map to String, 2 to Double, 3 to Date and 4 to Byte; any other value throws an
				// IllegalArgumentException that propagates out of imp unchecked.
				switch (fieldType) {
				
				case 1:
				      schema.addAttribute(coulmnName,String.class);
						break;
				case 2:
					schema.addAttribute(coulmnName,Double.class);
					break;
				case 3:
					schema.addAttribute(coulmnName,Date.class);
					break;
				case 4:
					schema.addAttribute(coulmnName, java.lang.Byte.class);
					break;
				case 5:
					schema.addAttribute(coulmnName,String.class);
					break;
				default:
					throw new IllegalArgumentException("Unsupported field type: " + fieldType);
				}

				// Names are kept in query order, which is the order used to expand the view
				// placeholder.
				udfBlock.get(idUserDefinedField).add(coulmnName);
					
				}

			
			} 



		
}

	/**
	 * Attributes keep the order of the columns.
	 */
	private FeatureSchema createFeatureSchema(String schemaName, Column[] columns) {
		FeatureSchema schema = new FeatureSchema();
		schema.setSchemaName(schemaName);
		for (Column column : columns) {
			schema.addAttribute(column.getName(), column.getDataType());
		}
		
		return schema;		
	}

	/**
	 * The survey key is put before the store key unless the survey key is null or the offset
	 * equals -200; with survey key "s1" and key "k" the store is "s1k".
	 */
	private FeatureProvider createLocalFeatureProvider(String key) {

		FeatureProvider fp = null;
    	String storeName;
		if (constants.getSurveyKey() != null
		&& constants.getOffset() != -200)
		{
			storeName = constants.getSurveyKey() + key; 
		}
		else
		{
			storeName = key;
		}			
		fp = new FeatureProvider(constants.getTileName(), storeName, true);
		// Applies the primary key aliases to every provider created here.
		fp.setColumnAliases(primaryKeys);
		return fp;
    }
	
	/**
	 * Loads the features of the request into the local store.
	 * @return the ids collected for the last import
	 */
	private Set<String> insertData(CancelToken canceler,
				ExchangeClient client, SessionClient serviceProvider,
				Context context, FeatureRequest request, Table t,
				FeatureProvider localFeatureProvider,
				Column[] columns, boolean isAllt, boolean usePt
				, Set<String> tableNamesLoaded, Map<String, List<String>> importedIdsByTable) throws LayerException {

		// The set parameter is the last-import id set passed along by imp; it is returned, or a
		// newly created one, so the caller keeps collecting.
		Set<String> tableNamesLoadedUpdated = tableNamesLoaded;
		String[] idsToReImportChildNode = null;
		String fidFilter = request.getFidFilter();
		// A fid filter from the explicit id branch is split at commas and rewritten without
		// namespaces before loading.
		if (fidFilter != null && fidFilter.length() > 0) {
			idsToReImportChildNode = fidFilter.split(",");
			prepareFidFilter(request, Arrays.asList(idsToReImportChildNode));
		}
		
		// Passing the ids lets prepareFitList load long lists in blocks.
		List<FeatureIterator> its = prepareFitList(client, serviceProvider, request, canceler, idsToReImportChildNode);
		if (isCanceled(canceler)) {
			return null;
		}
	    
		// Inserted ids are needed when the table caches them, when they go into the last-import
		// set, or when filtered ids must be cached.
		boolean returnIds = t.isCacheIds() || isAllt || usePt;

	    List<String> ids = null; 

	    long start = System.currentTimeMillis();

	    // Ids of all iterators are joined; the list stays null when no insert returned any.
	    for (FeatureIterator it : its) {
		    List<String> iz = localFeatureProvider.insertFeatures(context, it, t.getName(), columns, canceler, returnIds);
		    if (iz != null) {
		    	if (ids == null) {
		    		ids = new ArrayList<String>();
		    	}
		    	ids.addAll(iz);
		    }
	    }

		long end = System.currentTimeMillis();
		// The id count is logged only when ids were requested.
		String s = returnIds ? "inserted " + (ids != null ? ids.size() : 0) : "inserted";
		Logger.log(Level.TRACE, s + " loaded features for " + t.getName() + " in additional ms " + (end - start));	

		
		// Returns null on cancellation; imp then stops at its next cancel check.
		if (isCanceled(canceler)) {
			return null;
		}
	    	
	    // For explicit id imports the loaded ids are added to the last-import set, creating it on
	    // the first call.
	    if (isAllt) { 
	    	if (tableNamesLoaded == null) {
	    		tableNamesLoadedUpdated = new HashSet<String>(ids);
	    	} else {
	    		tableNamesLoaded.addAll(ids);
	    	}
		}
	    
		// Ids are appended to an existing list, so block-wise loads of one table gather all their
		// blocks.
		if (t.isCacheIds() || usePt) {
			String k = t.getName();
		    if (ids != null) {
		    	List<String> idsExisting = importedIdsByTable.get(k);
		    	if (idsExisting != null) {
		    		idsExisting.addAll(ids);
		    	} else {
		    		importedIdsByTable.put(k, ids);
		    	}
		    } else {
		    	Logger.log(Level.DEBUG, "didn't get feature ids on insert for " + k);
		    }
		}
    	
    	// Returns the same set that was passed in unless a new one was created above.
    	return tableNamesLoadedUpdated;
	}

	/**
	 * A null token is never canceled.
	 */
	private boolean isCanceled(CancelToken canceler) {
		return canceler != null && canceler.isCancelled();
	}

	/**
	 * Joins the ids with stripped namespaces by commas without a trailing comma, e.g. three ids
	 * give the form "a,b,c", and stores that as the request's fid filter.
	 */
	private void prepareFidFilter(FeatureRequest request, List<String> idsBlock) {
		StringBuilder builder = new StringBuilder();
		int idsBlockSize = idsBlock.size();
		for (int j = 0; j < idsBlockSize; j++) {
			builder.append(FeatureAttributes.stripNamespace(idsBlock.get(j)));
			if (j < idsBlockSize - 1) {
				builder.append(",");
			}
		}
		String idsBlockFidFilter = builder.toString();
		request.setFidFilter(idsBlockFidFilter);
	}
	
	/**
	 * Returns one iterator per request: one when the id list is null or within the limit,
	 * otherwise one per block of ids.
	 */
	private List<FeatureIterator> prepareFitList(ExchangeClient client, SessionClient serviceProvider, FeatureRequest request, CancelToken canceler, String[] idsConcern) throws LayerException {

		long start = System.currentTimeMillis();
		
	    Logger.log(Level.TRACE, "try loading features with " + request.toString());
		List<FeatureIterator> features = new ArrayList<FeatureIterator>();
		// load long fid lists block-wise
		if (idsConcern != null && idsConcern.length > IMPORT_FID_FILTER_LIST_LIMIT) {
	    	// Each block overwrites the request's fid filter before its request is made.
	    	List<List<String>> idsBlock = SqlFilters.partition(Arrays.asList(idsConcern), IMPORT_FID_FILTER_LIST_LIMIT);
			int blockCount = 0;
			for (List<String> idsBlockz : idsBlock) {
				blockCount++;
				Logger.log(Level.TRACE, "Block " + blockCount + "/" + idsBlock.size());
				prepareFidFilter(request, idsBlockz);
				FeatureIterator it = client.readFeatures(serviceProvider, request, canceler);
				features.add(it);
			}
		} else {
			FeatureIterator it = client.readFeatures(serviceProvider, request, canceler);
			features.add(it);
		}
		
        long end = System.currentTimeMillis();
        Logger.log(Level.TRACE, "loaded features for " + request.getTypeName() + " in ms " + (end - start));
        
    	return features;
	}

    /**
     * Nothing is stored when no survey key is configured.
     */
    private void updatePreferenceAppTables(Context context, Set<String> tableNamesLoaded) {
    	String pkName = constants.getSurveyKey();
    	if (pkName == null) {
    		return;
    	}
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getPreferenceImportedTablesKey(constants.getSurveyKey(), constants.getCacheKey());
		prefs.edit().putStringSet(key, tableNamesLoaded)
			.apply();
    }

   	/**
   	 * Returns the index of the first column named "_synchronized", or -1.
   	 */
   	private int getSynchronizedColumnIndex(Column[] columns) {
        for (int i = 0; i < columns.length; i++) {
        	Column column = columns[i];
			if ("_synchronized".equals(column.getName())) {
        		return i;
        	}
        }
        return -1;
    }	
   	
   	/**
   	 * Same as the full form with logging switched on.
   	 */
   	public static boolean setExtraNamespace(Context context, String key, String domain, String perspektive) {
		return setExtraNamespace(context, key, domain, perspektive, true);
    }
   	
	/**	
	 * @return true if extra namespace set successfully, false otherwise
	 */
	public static boolean setExtraNamespace(final Context context,
			String singleSystem,
			String namespacePgvjp, String namespaceSinglePgvjp,
			boolean logging) {
	
		boolean success = true;
		
		// The imported-table list is looked up with the single namespace as survey key and the
		// other namespace as app name; the tables are only registered when it has entries.
		Set<String> tables = getPreferenceImportedTables(context, namespaceSinglePgvjp, namespacePgvjp);
		if (tables != null && tables.size() != 0) {
			FeatureProvider.useExtraNamespace(context, 
					singleSystem, namespacePgvjp, namespaceSinglePgvjp, tables.toArray(new String[tables.size()]));
		
		} else {
	
			success = false; 
			
			if (logging) {
				// The toast is posted to the main looper because this method may be called from a
				// background thread.
				Handler handler = new Handler(context.getMainLooper()); 
				handler.post(new Runnable() {
			 		
					@Override
					public void run() {
						Toast.makeText(context, R.string.toast_import_missing, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		return success;
	}
	
	/**
	 * Relative asset path of the user-defined-field description.
	 */
	public static String getUDFfile()
	{
		return ASSETS_SUB_DIR_DATASTRUCTURE + File.separator + USER_DEFINED_FIELDS_FILE_NAME;
	}
	
    /**
     * Returns the imported table list for the key with app name; if none exists, a list under the
     * old key without app name is moved to the new key and returned. Returns null when neither
     * exists.
     */
    public static Set<String> getPreferenceImportedTables(Context context, String pkName, String appName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = getPreferenceImportedTablesKey(pkName, appName);
		Set<String> set = prefs.getStringSet(key, null);
		// fall back to the key without app name and move its value to the new key
		if (set == null) {	
			key = getPreferenceImportedTablesKey(pkName, null);
			if (prefs.contains(key)) {
				set = prefs.getStringSet(key, null);
				// The old key is removed only after the new key has been written with a
				// synchronous commit.
				if (set != null && prefs.edit()
						.putStringSet(getPreferenceImportedTablesKey(pkName, appName), set)
						.commit()) {
					prefs.edit()
					.remove(key)
					.apply();
				}
			}
		}
		
		return set;
	}

	/**
	 * Survey key "p" and app name "a" give "p" + suffix + ".a"; a null app name adds nothing after
	 * the suffix.
	 */
	public static String getPreferenceImportedTablesKey(String pkName, String appName) {
    	return pkName + PREFERENCE_KEY_IMPORTED_TABLES_SUFFIX 
    			+ (appName != null ? "." + appName : "");
    }

    /**
     * Copies the current connection's user, sub user and server url into the last-import entries;
     * the server url is compared later in checkConnectionData.
     */
    protected void updatePreferenceImportUser(Context context) {

    	String usernamePrevious = null;
    	String subUsername = null;
    	String serviceUrl = null;
		//usn
    	usernamePrevious = FeatureProvider.getStringPreference(context, "de.riwa.con_user_key");
		//sub usn
    	subUsername = FeatureProvider.getStringPreference(context, "de.riwa.con_sub_user_key");
		//server url
    	serviceUrl = FeatureProvider.getStringPreference(context, "de.riwa.con_server_key");

		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("de.garverex.import.last.usrn", usernamePrevious)
			.putString("de.garverex.import.last.sub_usrn", subUsername)
			.putString("de.garverex.import.last.server_url", serviceUrl)
			.apply();
	}

    /**
     * Remembers the SRID used by the last finished import.
     */
    protected void updatePreferenceSrid(Context context, int srid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putInt("de.garverex.import.last.srid", srid)
			.apply();
	}

	/**
     * Memorizes the ids imported last, or the marker for a complete import.
     */
    private void updatePreferenceImported(Context context, boolean completeImport, Set<String> importedObjectInfo) {

        // A full import is stored as the single marker that reImpLastImported checks for.
        if (completeImport) {
            importedObjectInfo = new HashSet<String>(1);
            importedObjectInfo.add("completely");
		}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Writing a null set removes the entry, so after an import without collected ids
        // reImpLastImported finds nothing to repeat.
        prefs.edit()
                .putStringSet("de.garverex.import.last", importedObjectInfo)
                .apply();
    }

	/**
	 * Reads db.xml from the assets with the shared XStream instance; read errors become a
	 * LayerException.
	 */
	public Import readImportFile(Context context) throws LayerException {
    	Import importer = null;
    	String fileName = ASSETS_SUB_DIR_DATASTRUCTURE + File.separator + IMPORT_FILE_NAME;
		try {
			InputStream fis = context.getAssets().open(fileName);
			importer = (Import) xstream.fromXML(fis);
		} catch (IOException e) {
			Logger.error("could not read " + fileName + ": " + e.getLocalizedMessage());
			throw new LayerException(e);
		}
    	return importer;
    }

	/**
	 * Same as readImportFile for the user-defined-field description.
	 */
	private Import readUDFImportFile(Context context) throws LayerException {
    	Import importer = null;
    	String fileName = getUDFfile();
		try {
			InputStream fis = context.getAssets().open(fileName);
			
			importer = (Import) xstream.fromXML(fis);
		} catch (IOException e) {
			Logger.error("could not read " + fileName + ": " + e.getLocalizedMessage());
			throw new LayerException(e);
		}
    	return importer;
    }
    
    /**
     * Marks the import time now and stores today's formatted date.
     */
    public static void updatePreferenceImportDate(Context context, String pkName, String namespace) {
    	updatePreferenceImportDate(context, pkName, namespace, new Date());
    }
    
    /**
     * A null date clears both the ExchangePrefs import time and the old date entry; otherwise both
     * are set, the date in the device's date format.
     */
    private static void updatePreferenceImportDate(Context context, String pkName, String namespace, Date date) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (date == null) {
			ExchangePrefs.clearImportTime(context, pkName, namespace);
			prefs.edit()
	            .remove(PREFERENCE_KEY_IMPORT_DATE)
	            .apply();
    	} else {
    		ExchangePrefs.markImportTime(context, pkName, namespace);
    		java.text.DateFormat formatDate = DateFormat.getDateFormat(context);
	   		prefs.edit()
	            .putString(PREFERENCE_KEY_IMPORT_DATE, formatDate.format(date))
	            .apply();
    	}
    }

    /**
     * Clears the stored import time and date.
     */
    public static void removePreferenceImportDate(Context context, String pkName, String namespace) {
    	updatePreferenceImportDate(context, pkName, namespace, null);
    }
    
    /**
     * @return the formatted date of the last import, "" if there is none
     */
    public static String getLastImportDate(Context context, String pkName, String namespace) {
    	// Returns "" when no import time is known.
    	Long lastImportTime = getLastImportTime(context, pkName, namespace);
    	if (lastImportTime != null) {
			return DateFormats.formatDate(new Date(lastImportTime));
    	} else {
    		return "";
    	}
    }
    
    /**
     * A value of -1 from ExchangePrefs falls back to the older global time entry; only a positive
     * time counts, otherwise null is returned.
     */
    public static Long getLastImportTime(Context context, String pkName, String namespace) {
    	Long lastImportTime = null;
    	
    	long lastImportTimeProper = ExchangePrefs.getImportTime(context, pkName, namespace);
    	if (lastImportTimeProper == -1) {
    		// legacy preference
    		lastImportTimeProper = PreferenceManager.getDefaultSharedPreferences(context).getLong(".de.garverex.exchange.importtime", -1);
    	}
    	
    	if (lastImportTimeProper > 0) {
    		lastImportTime = lastImportTimeProper;
    	} 
    	
    	return lastImportTime;
    }

    /**
     * Uses a synchronous commit so the caller learns whether the removal was written.
     */
    public static boolean removePreferenceImportedTablesKey(Context context, String pkName, String namespace) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getPreferenceImportedTablesKey(pkName, namespace);
		return prefs
			.edit()
			.remove(key)
			.commit();
    }

    public int getLastInstalledVersion(Context context) {
    	return getLastInstalledVersion(context, constants.getSurveyKey());
    }   
    
    /**
     * Defaults to 0 when no version was ever stored, so isAppNew is true for any positive app
     * version on the first run.
     */
    public static int getLastInstalledVersion(Context context, String pkName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(getPreferenceInstalledVersionKey(pkName), 0);
    }

    public static String getPreferenceInstalledVersionKey(String pkName) {
    	return pkName + ".de.garverex.exchange.installed_version";
    }

    public static void updateLastInstalledVersion(Context context, String pkName, int newInstalledVersion) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	prefs.edit()
			.putInt(getPreferenceInstalledVersionKey(pkName), newInstalledVersion)
			.apply();
    }

    
    /**
     * Returns whether the application version is newer than the last installed version 
     * ({@link #getLastInstalledVersion(Context)}).
     */
    public boolean isAppNew(Context context) {
    	// True only for an app version greater than the stored one, not for an equal one.
    	return appVersion > getLastInstalledVersion(context);	
    }
    
    public CancelToken getCanceler() {
    	return canceler;
    }

	public Context getContext() {
		return ctx;
	}

	public SessionClient getHsp() {
		return hsp;
	}

	public void setPrimaryKeys(Map<String, String> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}
	

	/**
	 * Returns the column names without the first "_synchronized" column, in their order: [id,
	 * name, _synchronized] gives [id, name]; a null array gives null.
	 */
	public String[] getColumnNames(Column[] columns) {
		
		if (columns == null) {
			return null;
		}

		int synchronizedColumnIndex = getSynchronizedColumnIndex(columns);
		String[] columnNames;
		columnNames = new String[synchronizedColumnIndex < 0 ? columns.length : columns.length - 1];
		int j = 0;
		String name;
		Column col;
		for (int i = 0; i < columns.length; i++) {
			col = columns[i];
			name = col.getName();
			if (i != synchronizedColumnIndex) {
				columnNames[j] = name;
				j++;
			}
		}		
		return columnNames;
	}
	
	
	/**
	 * @return false if the last import was done by another user, on another server or with another connection
	 */
	public static boolean checkConnectionData(Context context, SessionClient connection, String key, int connectionIndex) {
		
		// The user check comes first; the server url and the connection uuid are only compared
		// while the result is still true.
		boolean result = checkLastImportUser(context);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (result) {
			
			String urlPrevious = prefs.getString("de.garverex.import.last.server_url", "");
			String urlNow = ConnectionManager.getServerUrl(context);
		
			result = urlPrevious.isEmpty() ? true
					: urlPrevious.split("//")[1].equals(urlNow.split("//")[1]);
		}
			
		if (result && connection != null) {
				
			// From here the result stays false unless the uuids match or no uuid was stored; a
			// failing lookup leaves it false.
			result = false;
				
			try {
					
				ConnectionInfo connInfo = connection.getConnInfo(connectionIndex);
					
				String uuidPrevious = ExchangePrefs.getConnectionUuid(context, key);
				if (uuidPrevious == null) {
					// With no stored uuid the check passes without comparing.
					return true;
				}
				result = uuidPrevious.equals(connInfo.getConnUUID());
					
			} catch (LayerException innerException) {
				// result stays false
			}
		}
		
		return result;
	}

	/**
	 * @return false if the last import user is set and does not match the current one
	 */
	public static boolean checkLastImportUser(Context context) {

		String usnNew;
    	String usn = ExchangePrefs.getLastUsername(context);
    	String subUsn = ExchangePrefs.getLastSubUsername(context);
    	// Without a stored last user there is nothing to compare and the check passes.
    	if (usn.isEmpty()) {
					
		    // Fine, no user imported so far
			usnNew = null;
			
		}
    	else {
    		
    		boolean result = true;
					
    		//usn
			usnNew = FeatureProvider.getStringPreference(context, "de.riwa.con_user_key");
			// A stored last user but no current user fails the check.
			if (usnNew == null) {
				return false;
			} else {
				result = usnNew.equals(usn);
				if (!result) {
					Logger.error("last import by other user " + usn);
				}
			}
				
			//subusn
			String subUsnNew = FeatureProvider.getStringPreference(context, "de.riwa.con_sub_user_key");
			// Sub users are compared only when either one is set, and then that comparison decides
			// the returned result.
			if (!subUsn.isEmpty() || !subUsnNew.isEmpty()) {
				result = subUsn.equals(subUsnNew);
				if (!result) {
					Logger.error("last import by other project user " + subUsn);
				}
			}				
			
				return result;
			}
		
		return true;
	}

	/**
	 * Returns the word after a leading "create view ", lower-cased, for example "v_a" from "CREATE
	 * VIEW V_A as select ..."; "" when the statement does not begin with that phrase or no space
	 * follows the name.
	 */
	protected String getViewName(String importViewStatement) {
    	// create view
    	// VIEW_NAME
    	// as
    	// select * from iv_point_form_normal
    	
    	String tableName = "";
    	String command = "create view ";
    	String sql = importViewStatement.toLowerCase();
    	if (sql.contains(command)) {
    		if (sql.length() > command.length() && sql.substring(0, command.length()).equalsIgnoreCase(command)) {
    			sql = sql.substring(command.length(), sql.length());
    			int iWhitespace = sql.indexOf(' ');
    			if (iWhitespace > 0) {
    				tableName = sql.substring(0, iWhitespace);
    			}
    		}
    	}
    	return tableName;
    }

	/**
	 * Replaces a user defined fields declaration (optionally prefixed, e.g. "t.#idUdfDialog=4") in the statement
	 * by the columns of the dialog; without columns the declaration gets removed from the column list.
	 */
	protected String checkSqlStatementForUdfDeclarationAndModify(String statement, Map<Integer, List<String>> udfBlock) {
		// Matches an optional word with one punctuation character such as "t." before the marker
		// and the dialog id after it; only the first match is handled, but every copy of that
		// exact text is replaced. With {4: [a, b]}, "select t.#idUdfDialog=4 from t" becomes
		// "select t.a, t.b from t".
		Matcher matcher = Pattern.compile("(\\w*\\p{Punct})?" + ID_UDF_IN_VIEW_MARKER + "(\\d+)").matcher(statement);
		if (matcher.find()) {
			String declaration = matcher.group();
			String prefix = matcher.group(1);
			Integer dialogId = Integer.valueOf(matcher.group(2));
			List<String> fields = udfBlock.get(dialogId);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < fields.size(); i++) {
				if (prefix != null && !prefix.isEmpty()) {
					builder.append(prefix);
				}
				builder.append(fields.get(i));
				if (i != fields.size() - 1) {
					builder.append(", ");
				}
			}
			// With no columns the placeholder is removed together with one adjoining comma, e.g.
			// "select x, #idUdfDialog=4, y from t" gives "select x, y from t"; a placeholder
			// standing alone becomes "*", so "select #idUdfDialog=4 from t" gives "select * from
			// t".
			if (builder.length() == 0) {
				String betweenColumns = String.format("(,\\s?)%s(\\s*,+)", declaration);
				String afterColumn = String.format("(,\\s*)%s", declaration);
				String beforeColumn = String.format("%s(\\s*,+)", declaration);
				return statement.replaceAll(betweenColumns, ",").replaceAll(afterColumn, "").replaceAll(beforeColumn, "")
						.replaceAll(declaration, "*");
			}
			statement = statement.replace(declaration, builder.toString());
		}
		return statement;
	}
    
   	/**
	 * Deletes export error files older than {@link #DURATION_BEFORE_DELETE}
	 * @return number of deleted files
	 */
	public static int deleteOldestExportErrorFiles(Context context, AppConstants appConstants) {
	
		// Returns 0 when the error directory does not exist.
		int count = 0;
		File dir = PhotoCache.getPhotoDir(context, appConstants.getExportErrorPath(), appConstants.getCacheKey());
		if (dir.exists() && dir.isDirectory()) {
			count = PhotoCache.deleteOldFiles(dir, 0, DURATION_BEFORE_DELETE);
		}
	    return count ;
	}
    
    public static int clearNonSynchronizedPhotofiles(Context context, AppConstants appConstants) {
    	// Uses the same 180-day age as the error file cleanup.
    	long duration = DURATION_BEFORE_DELETE;
    	return PhotoCache.moveAndDeleteOldFiles(context, appConstants.getNonSynchronizedPath(), appConstants.getUnusedPath(),
    			appConstants.getCacheKey(), duration);
    }
    
   
	/**
	 * Note the argument order: the status manager gets the maximum before the current progress.
	 */
	private void info(Context context, int moduleKey, String message, int progress, int maxProgress) {
		if (syncStatusManager == null) {
			syncStatusManager = SyncStatusManager.Companion.obtain(context);
		}
		
		syncStatusManager.updateProgress(moduleKey, message, maxProgress, progress);
	}

    /**
     * One XStream instance, set up once for all importers: references are not written, and the
     * import model classes are registered.
     */
    protected static final XStream xstream = new XStream();

    static {
    	xstream.setMode(XStream.NO_REFERENCES);
    	BaseXStreamUtil.registerImportClasses(xstream);
	}

	/**
	 * Returns true if deleting the data of any table failed.
	 */
	public boolean deleteAllLocalData(Activity activity, ProgressDialog progressDialog) throws LayerException {
	
		UiHelper.setProgressMessageRes(R.string.progress_reading_import, activity, progressDialog);
		 		
		// open import
		Import mport = readImportFile(activity);
		
		UiHelper.setProgressMessageRes(R.string.progress_deleting_data, activity, progressDialog);
		 		
		List<Table> tables = mport.getTables();
		
		// loop through tables, delete content
		int tableCount = tables.size();
		int count = 0;
		
		FeatureRequest request;
		boolean failure = false;
		String tableName;
		String key;
		FeatureProvider lp;
		
		for (Table table : tables) {
			
			count++;		
			UiHelper.setProgressMessageOnUi(activity.getString(R.string.progress_deleting_table, count, tableCount), activity, progressDialog);
	
			tableName = table.getName();
			
		 	request = new FeatureRequest();
		 	request.setTypeName(tableName);
		 	request.setModuleKey(constants.getSurveyId());
		 	request.setStructureKey(constants.getLayerId());
			// Unlike imp, no key is set on this request, so the store name comes from the
			// request's default key.
			key = request.getKey();

			lp = createLocalFeatureProvider(key);
		 		
		 	try {
		 				
				// A failure on one table is logged and marked, and the loop goes on with the next
				// table.
				lp.deleteFeatures(activity, table.getName(), "all");
		 			
			} catch (Exception excp) {
		 			
				Logger.warn("could not delete data from " + table);
	    		failure = true;
		 	}	
		}
	
		return failure;
		
	}
	



}
