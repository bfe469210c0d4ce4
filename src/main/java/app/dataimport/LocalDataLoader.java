/*
 * Copies the server-side feature tables that a task's layers, color themes and local searches need
 * into local feature stores. runImport gathers one FeatureRequest per layer, dynamic theme, root
 * search, list input and sub-search. It groups them by module, structure and type name, and merges
 * each group into one request with the union of attributes and OR-ed filters. Unless the module is
 * online-only, checkImportLimits compares server feature counts with per-user limits before
 * importTables creates one store per merged request and streams features into it. Readers call
 * back into applyCursor, which writes through the mapWriter and context fields, so importData2 and
 * importTables must set them before any rows arrive.
 */
package app.dataimport;

import app.R;

import app.renbenor.TextUtils2;

import app.util.TaskModelHelper;

import app.util.ConnectionManager;

import app.net.status.SessionClient;

import app.symbol.ModuleMapBuilder;

import app.cache.ModuleParams;

import app.feature.FeatureSchema;

import app.feature.FeatureIterator;

import app.feature2.ConnectionResult;

import app.feature2.FeatureProvider;

import app.feature2.BaseFeatureAccess;

import app.feature2.FeatureRequest;

import app.feature2.MobileFeatureAccess;

import app.svg.SvgCache;

import app.layer.LayerException;

import logging.Logger;

import org.tinylog.Level;

import search.SearchConverter;

import projection.Projection;

import app.task2.CancelToken;

import app.remote.read.ImportHandler;

import android.app.ProgressDialog;
import android.content.Context;

import de.garverex.android.module.Module;
import de.garverex.riwajump.model.FeaturestoreMetadataModel;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.search.ListInputModel;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchInputModel;
import de.garverex.riwajump.model.search.SearchModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.theme.DynamicThemeSourceModel;
import de.garverex.riwajump.model.style.theme.ThemeSourceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;

public class LocalDataLoader extends AbstractMapImporter implements ImportHandler{		
	/**
	 * Per-user feature count limit, filled by checkImportLimits; while it is null, counts are not
	 * checked against any limit.
	 */
	private Integer maxFeatures;
	/**
	 * Per-user import area limit in square kilometres, filled by checkImportLimits and also quoted
	 * in the error message built by runImport.
	 */
	private Double maxArea;
	/**
	 * Writer for the table currently being imported; importTables replaces it for each table and
	 * applyCursor inserts through it.
	 */
	private FeatureProvider mapWriter;
	/**
	 * Module keys whose symbols are already cached, so loadSvgs fetches each module's symbols at
	 * most once per loader instance.
	 */
	private Set<Integer> loadedModules = new HashSet<Integer>();
	/**
	 * Read only by applyCursor, which receives no context of its own.
	 */
	private Context context = null;
	
	
	
	/**
	 * Fetches the module's remote symbols and registers them in the shared SVG cache, skipping
	 * modules already in loadedModules. The key is added only after registration succeeds, so a
	 * failed module is fetched again on a later call. Errors are logged and rethrown, which aborts
	 * runImport.
	 */
	private void loadSvgs(Integer Modulekey, Context context){
		try {
			//load and put svgs
			SessionClient session = ConnectionManager.getInstance().getOrLogin(context,-200);
			
			if (loadedModules.contains(Modulekey)==false){
				Map svgs = new ModuleMapBuilder().loadRemoteSymbols(session, Modulekey);
				SvgCache.getInstance().addModuleSymbols(Modulekey, svgs, true, context);
				loadedModules.add(Modulekey);
			}
			
		}catch (Exception e){
			Logger.error("LocalDataLoader failed to load svgs for module "+Modulekey+": "+e.getMessage());
			throw e;
		}
			
		
	}
	
	
	
	/**
	 * Joins the filters of a group into one OR expression, wrapping each in parentheses: filters
	 * "a=1" and "b=2" give "(a=1) or (b=2)". A single blank or null filter makes the whole result
	 * the empty string, because that request wants every feature anyway. Expects at least one
	 * request; mergeEntries only calls it for groups of two or more.
	 */
	private String buildFilterExpression(List<FeatureRequest> requests){
		String filterExp=null;
		boolean requestWithoutFilter=false;
		List<String> filters=new ArrayList<String>();
		filters.add(requests.get(0).getFilter());
		//build a list of all filters.
		for (int i=1;i<requests.size();i++){
			FeatureRequest request = requests.get(i);
			filters.add(request.getFilter());
		}
		
		for (String filter:filters) {
			if (TextUtils2.isNotBlank(filter)){
				String queryExp='('+filter+')';
				if (filterExp!=null){
					filterExp+=" or "+queryExp;
				}
				else{
					filterExp=queryExp;
				}	
			}
			else{
				//one request has no filter so all features are requested
				requestWithoutFilter=true;
			}				
		}
		if (requestWithoutFilter) return "";
		else return filterExp;
	}
	
	
	/**
	 * Collapses each group of requests that share a module, structure and type name into one
	 * request. Single-entry groups pass through unchanged. Larger groups get a new request that
	 * copies only the module key, structure key and type name from the first entry and combines
	 * attributes and filters from all entries.
	 */
	private Map<String,FeatureRequest> mergeEntries(Map<String,List<FeatureRequest>> entries){		
		Map<String,FeatureRequest> mergedEntries=new HashMap<String,FeatureRequest>();
		for (Map.Entry<String,List<FeatureRequest>> entry:entries.entrySet()) {
			List<FeatureRequest> requests=  entry.getValue();
			if (requests.size()==1) {
				//there is no multiple entry 
				mergedEntries.put(entry.getKey(), requests.get(0));	
			}
			else {
				FeatureRequest templateRequest = requests.get(0);
				FeatureRequest mergedRequest= new FeatureRequest();
				mergedRequest.setModuleKey(templateRequest.getModuleKey());
				mergedRequest.setStructureKey(templateRequest.getStructureKey());
				mergedRequest.setTypeName(templateRequest.getTypeName());
				String[] mergedAttributes = mergeAttributes(requests);
				mergedRequest.setAttributes(mergedAttributes);
				String mergedFilterExp = buildFilterExpression(requests);
				mergedRequest.setFilter(mergedFilterExp);		
				mergedEntries.put(entry.getKey(), mergedRequest);
			}			
		}		
		return mergedEntries;		
	}
	
	/**
	 * Builds the union of all attribute lists, keeping the first list's order and appending unseen
	 * names from later lists, with matching that ignores case. Example: ["name","id"] and
	 * ["ID","status"] give ["name","id","status"]. As soon as any list is a wildcard, the result
	 * is just ["*"], since a wildcard already covers every column.
	 */
	private String[] mergeAttributes(List<FeatureRequest> requests){
		String[] firstAttributes=requests.get(0).getAttributes();
		if (isWildcard(firstAttributes)) return new String[]{"*"};
		for (int i=1;i<requests.size();i++){
			FeatureRequest request = requests.get(i);
			String[] attributes = request.getAttributes();
			if (isWildcard(attributes)) return new String[]{"*"};
			List<String> attributesNotInFirstList = new ArrayList<String>();
			for (String attribute:attributes) {
				boolean bFound=false;
				for (String firstAttribute:firstAttributes) {
					if (attribute.equalsIgnoreCase(firstAttribute)){
						bFound=true;
						break;
					}
				}
				if (!bFound) {
					attributesNotInFirstList.add(attribute);
				}
			}
			int size = attributesNotInFirstList.size();
			if (size>0){
				int initialSize = firstAttributes.length;
				// Grows the array by the number of new names and fills the tail, so each later
				// list is compared against the names added so far.
				firstAttributes= Arrays.copyOf(firstAttributes, initialSize+size);
				int counter=0;
				for (String attribute:attributesNotInFirstList) {
	               firstAttributes[initialSize+counter]=attribute;
	               counter++;
				}
			}
		}	    
	    return firstAttributes;
	}
	
	/**
	 * Grouping key of module key, structure key and type name, e.g. 5_12_roads. Sub index and
	 * filter are not part of it, so requests that differ only in those land in the same group.
	 */
	private String entryKey(FeatureRequest request){
		return request.getModuleKey()+"_"+request.getStructureKey()
		+"_"+ request.getTypeName();	
	}
	
	/**
	 * Appends the request to the list for its key, creating the list on first use. Each list keeps
	 * insertion order, and its first element serves as the template in mergeEntries.
	 */
	private void addEntry(FeatureRequest request, Map<String,List<FeatureRequest>> entries){
		String key=entryKey(request);
		List<FeatureRequest> requests=entries.get(key);
		if (requests==null){
			requests= new ArrayList<FeatureRequest>();
			requests.add(request);
			entries.put(key, requests);
		}
		else {requests.add(request);}		
	}
	
	/**
	 * Makes sure that columns named in the request's filter are fetched too. It reads the type's
	 * schema from the server and appends each schema attribute whose name occurs anywhere in the
	 * filter text (a plain substring test) and is not yet listed. Example: filter "status = 1",
	 * attributes ["name"] and schema columns name and status give ["name","status"]. A blank
	 * filter or an empty schema leaves the request untouched. Server errors are logged and
	 * rethrown as a new LayerException.
	 */
	private void addFeatureDescriptions(Context context,FeatureRequest request) throws LayerException{
		String filter = request.getFilter();
		if (filter == null || filter.trim().length() == 0) {
            return;
        }
		BaseFeatureAccess access = new MobileFeatureAccess();
		SessionClient session = ConnectionManager.getInstance().getOrLogin(context,-200);
		try {
			
			FeatureSchema describeFeature = access.getFeatureType(session, request);
	        if (describeFeature.getAttributeCount() == 0) {
	            return;
	        }
	        List<String> m_attributes;
	        String[] vAttributes = request.getAttributes();
	        // An empty attribute list means all columns are requested, so it is left as it is.
	        if (vAttributes == null || vAttributes.length == 0) {
	        	// Only an empty array returns here; a null list continues with an empty list, so
	        	// the result then holds only the filter's columns.
	        	if (vAttributes != null) return;
	        	m_attributes = new ArrayList<String>(0);	          
			}	        
	        else {
	        	m_attributes = new ArrayList<String>();
	            for (String att : vAttributes) {
	                m_attributes.add(att);
	            }
	        }
	        for (int j = 0; j < describeFeature.getAttributeCount(); j++) {
	            String curAtt = describeFeature.getName(j);
	            if (filter.contains(curAtt) && m_attributes.contains(curAtt) == false) {	            	
	                m_attributes.add(curAtt);
	            }	            
	        }
	        request.setAttributes(m_attributes.toArray(new String[m_attributes.size()]));
                
		} catch (LayerException e) {
			String message ="LocalDataLoader could not retrieve feature description "+ e.getMessage();
			Logger.error(message);			
			throw new LayerException(message);
		}		
	}
	
	
	/**
	 * Adds a wildcard request against the root search's datastore for each list input's data type,
	 * so the values offered by list inputs are imported as well.
	 */
	private void addListInputs(RootSearchModel rsm,Map<String,List<FeatureRequest>> entries){
		List<SearchInputModel> vParams= rsm.getInput();
		for (SearchInputModel inpM : vParams){
            if (inpM instanceof ListInputModel){
                ListInputModel lim=(ListInputModel) inpM;
                FeatureRequest featureRequest = new FeatureRequest();
                SearchConverter.applyDatastore(featureRequest, rsm.getDatastore());
                featureRequest.setTypeName(lim.getDatatypeName());
                featureRequest.setAttributes(new String[]{"*"});
                addEntry(featureRequest, entries);
            }
		}
	}
	
	/**
	 * True for an empty array or exactly ["*"]; both mean all columns.
	 */
	private boolean isWildcard(String[] list){
		return list.length == 0 || (list.length == 1 && list[0].equals("*"));		
	}
	
	// returns 0 if ok, 1 on missing connection or cancel, 2 if a limit is exceeded, 3 if the import area is too large
	private int checkImportLimits(Map<String,FeatureRequest> entries,Context context,Envelope importArea,CancelToken cancelToken){
		
		// Checks the merged requests against the per-user limits and stops at the first one that
		// exceeds them. A table may exceed the count limit, or have an unknown count (-1), as long
		// as an import area is given and lies below the area limit. Otherwise the result is 2, or
		// 3 when the count is unknown but an area was given.
		int retCode=0;
		Set<java.util.Map.Entry<String, FeatureRequest>> entrySet = entries.entrySet();
		SessionClient session=null;
		try {
			session = ConnectionManager.getInstance().getOrLogin(context,-200);	
		}catch (Exception e) {
			Logger.error("no connection on checking import");
			return 1;
		}
		if (session==null) {
			Logger.error("no connection on checking import");
			return 1;
		}
		Object maxFeat4ExportFromServer = session.getUserInfoValue("usr_maxfeatures4export");
		// A missing server value falls back to 200000 features. A value that parses but is zero or
		// negative leaves maxFeatures at its previous value, which is null on a fresh loader and
		// then disables the count check.
		if (maxFeat4ExportFromServer==null) {maxFeatures = 200000;}
		else {
			    try{
			    	int mfe = Integer.parseInt(maxFeat4ExportFromServer.toString());
			    	if (mfe>0){
			    		maxFeatures=mfe;
			    	}
			    }catch (NumberFormatException nfe){
					maxFeatures =200000;
					Logger.log(Level.WARN,"max features server config is not a string integer, using default");
				}	
		}
		Object maxAreaString = session.getUserInfoValue("usr_maxarea4export_sqkm");
		// Same rules with a 64 km² default. A non-positive value keeps the previous maxArea, and
		// while that is null the area can never excuse a table that fails the count check.
		if (maxAreaString==null) {maxArea = 64.0;}
		else{
			try {
				double value= Double.parseDouble(maxAreaString.toString());
				if (value >0){
					maxArea=value;
				}
				else{
					Logger.log(Level.WARN,"max area server configuration value <= 0 (area will be ignored)");
				}
			}catch (NumberFormatException nfe){
				   maxArea=64.0;
				   Logger.log(Level.WARN,"max area server configuration is not a string floating number, using default");
			}
		}
		ConnectionResult connReg = new ConnectionResult(false,session, "map.0", null);	
		for (java.util.Map.Entry<String, FeatureRequest> entry : entrySet) {
			if (cancelToken!=null && cancelToken.isCancelled()){
				return 1;
			}
			FeatureRequest request = entry.getValue();
			String key= entry.getKey();
			// Negative counts are cached as "?". The cache key is the entry key plus the type
			// name, and importTables reads the same key back for its progress text.
			int count = connReg.countFeatures(request, importArea);
			String sCount=null;
			if (count<0) {sCount="?";}
			else {sCount=String.valueOf(count);}
			this.cachedValues.put(key+request.getTypeName(), sCount);
			Level tra = Level.TRACE;
			Logger.log(tra, this.getClass().getName()+".checkImport for "+key+" -> feature count "+count);
			if (count==-1 || (maxFeatures!=null && count>maxFeatures)){				
				if (importArea!=null){
					Projection r = Projection.resolve(context, getCoordinateSystemName()); 
					double factor = r.getFactor();
					Logger.log(tra, this.getClass().getName()+".checkImport for "+key+" -> bb area "+importArea.getArea()+" unit "+getCoordinateSystemName());
					// maxArea is in km²; it is scaled once per axis by 1000 and the projection
					// factor before being compared with the envelope area, e.g. 64 km² with factor
					// 1 becomes 64,000,000.
					if (maxArea!=null && importArea.getArea()< maxArea*1000*factor*1000*factor){
						continue;
					}
				}
				retCode = 2;
				String errMsg=null;
				if (count < 0){
					if (importArea==null) errMsg= String.format("Table: %s - Unknown feature count and no import area defined",request.getTypeName());
					else{
						errMsg= String.format("Table: %s - Import area to large (max "+maxArea+" km^2)",request.getTypeName());
						retCode = 3;
					} 
				}
				else {
					errMsg=String.format("Table: %s - Too many features (%s), limit %s .",request.getTypeName(), String.valueOf(count),maxFeatures);
				}		
					
				Logger.log(Level.INFO,key);
				Logger.error(errMsg);
				// Only the first failing table is reported; the remaining entries are not counted.
				break;
			}
			
		}
		return retCode;
	}
	
	/**
	 * For each merged request, creates a fresh local store for its schema and fills it. Without an
	 * import area or feature name, the whole request is read with a callback; otherwise an
	 * area-bounded reader is opened. Both readers hand their rows to applyCursor, which is why
	 * mapWriter is assigned before reading starts. Returns 1 when cancelled before or between
	 * tables and 0 when all tables are done. Any failure is wrapped in a new exception that names
	 * the table key.
	 */
	private int importTables(Map<String,FeatureRequest> entries,boolean onlineOnly,Context context,Envelope importArea,CancelToken cancelToken, ProgressDialog aPD) throws Exception{		
		BaseFeatureAccess access = new MobileFeatureAccess();		
		SessionClient session = ConnectionManager.getInstance().getOrLogin(context,-200);
		
		Set<java.util.Map.Entry<String, FeatureRequest>> entrySet = entries.entrySet();
		int size = entrySet.size();
		int current=0;
		String key = null;
		try {
			FeatureIterator iterator=null;
			for (java.util.Map.Entry<String, FeatureRequest> entry : entrySet) {				
				if (cancelToken==null || !cancelToken.isCancelled()){												
					FeatureRequest request = entry.getValue();
					key= entry.getKey();
					Logger.log(Level.TRACE,"createDatastore for "+key);
					Logger.log(Level.TRACE," with query data "+request.toString());					
					FeatureSchema fs = access.getFeatureType(session, request);
					// Count cached by checkImportLimits; online-only modules skip that check, so
					// "0" is shown for them.
					String sCount= cachedValues.get(key+request.getTypeName());
					if (sCount==null) sCount="0";
					current++;
					String message = context.getString(R.string.tab_import_progress,current , size, sCount);
					// In online-only mode the store and the spatial index are still created, but
					// no features are read.
					if (onlineOnly){
						message+=" - "+context.getString(R.string.module_import_online);
					}					
					reportProgress(message, context, current, size);
					String requestKey = request.getKey();
					mapWriter = new FeatureProvider("map.0", requestKey,true);
					mapWriter.setSrid(getSrid());
					mapWriter.createFeatureStore(context, fs);
					String fetParam = access.getFeatureName(session, request);
					if (cancelToken==null || !cancelToken.isCancelled()){
						int counter=0;	
						
						// Each failed attempt calls createFeatureStore again and retries; the
						// third failure is rethrown, so a table gets at most three read attempts.
						// The finally block closes any open iterator after every attempt.
						while (true){														
								try {
									if (!onlineOnly){
										if (importArea==null || fetParam==null){
											iterator=access.readFeaturesWithCallback(session, request, cancelToken,this);
										}
										else{
											ConnectionResult result = new ConnectionResult(false, session, "map.0", requestKey);
											iterator=result.openReader(context, request,fetParam, importArea,this);
										}
										
									}							
									break;
								}catch(Exception e){
									try{																						
										mapWriter.createFeatureStore(context, fs);										 
										counter++;
										if (counter>=3) throw e;
										Logger.error("Retry: "+counter +" for table: "+fs.getSchemaName());											
									}catch (Exception e2){										
										throw e2;
									}
								}	
								finally{
									if (iterator!=null){										
										iterator.close();	
									}
								}
							}
							mapWriter.createSpatialIndex(context, fs,fetParam);
										
					}
					else {
						return 1;
					}
					
				}
				else{
					return 1;
				}
			}
				
		}		
		
		catch (Exception e){
			Logger.error(e);
			String cause=" cause: ";
			if (e.getCause()!=null) cause+=e.getCause().getMessage();
			else cause="";
			String errorMessage ="could not load or insert features for "+key+ " "+e.getMessage()+cause+"\n";
			throw new Exception(errorMessage);
		}
		finally {
			// Logs how many tables were reached out of the total, also when an exception escapes.
			Logger.info(current+" / "+size+" Tabellen importiert.");
		}
		
		return 0;
	}	
	/**
	 * Adds a request for the data behind the first dynamic color theme found in the layer's style
	 * collections; later collections are not inspected once one is found.
	 */
	protected void addThemeEntries(AbstractLayerableModel layerable,Map<String,List<FeatureRequest>> entries,FeatureRequest layerRequest){
		//find DynamicThemeSourceModel	
		for (SimpleStyleCollectionModel styleColModel : layerable.getLstStyleCollections()) {
			ColorThemingStyleModel style = styleColModel.getStyle(ColorThemingStyleModel.class);
			if (style == null) {
                continue;
            }
			ThemeSourceModel themeSource = style.getThemeSource();	
			if (themeSource instanceof DynamicThemeSourceModel) {																		
					DynamicThemeSourceModel dynamicThemeSource = (DynamicThemeSourceModel) themeSource;
					addThemeEntry(entries,layerRequest.getModuleKey(), layerRequest.getStructureKey(),layerRequest.getSubIndex(), dynamicThemeSource);
					break;
			}			 
		}
	}
	/**
	 * Callback from the readers opened in importTables; inserts the rows into the current table's
	 * store using the context saved by importData2.
	 */
	@Override
	public void applyCursor(FeatureIterator iterator,CancelToken cancelToken ) {
		mapWriter.bulkInsert(context, iterator, cancelToken);
	}

	
	/**
	 * Drops the local tables for each structure of the module. A request with only a module and
	 * structure key yields the table key, which serves as the name filter for the given prefix.
	 */
	@Override
	protected void deleteCachedData(String aPrefix, Module module, Context context) {	
		for (ModuleParams structure : module.getStructures()){
			FeatureRequest request = new FeatureRequest();
			request.setModuleKey(module.getKey());
			request.setStructureKey(structure.getStructKey());
			String filter = request.getKey();
			FeatureProvider provider = new FeatureProvider(aPrefix, filter, false);
			provider.dropAllTables(context);
		}	
	}

	/**
	 * A module qualifies if it has a DB or WMS structure, or no structures at all.
	 */
	@Override
	protected boolean isSupportedModule(Module aModule) {		
		return aModule.hasDbStructure() || aModule.hasWmsStructure() || aModule.getStructures().isEmpty();
	}

	/**
	 * Collects, merges, checks and imports the requests for the task. Layers whose metadata cannot
	 * be converted are skipped with a warning. A cancel, a result of 1 from checkImportLimits
	 * (cancel or no connection) and a result of 1 from importTables all return 4. A limit
	 * violation is raised as an ImportException whose message names the area limit only when both
	 * an import area and maxArea are set.
	 */
	@Override
	protected final int runImport(Module aModule,TaskModel aTask, Context context, Envelope importArea,
			CancelToken cancelToken,ProgressDialog aPD) throws Exception {
		reportProgress(context.getString(R.string.loadfromserver_connecting), context, -1, -1);
		Map<String, List<FeatureRequest>> entries= new HashMap<String, List<FeatureRequest>> ();		
		
		for (AbstractLayerableModel layerable:TaskModelHelper.getAllLayerables(aTask)){
			if (cancelToken!=null && cancelToken.isCancelled()){
				return 4;						
			}									
			if (layerable instanceof LayerModel){				
				FeaturestoreMetadataModel fmd = ((LayerModel)layerable).getFmd();
				FeatureRequest layerRequest =null;
				try {
					layerRequest=TaskModelHelper.toFeatureQuery(fmd);					
				}catch (Exception e) {
					Logger.log(Level.WARN,"ignoring layer "+layerable.getName()+" cause "+e.getMessage());
					continue;
				}															
				// Must run before addEntry, so the grouped request already carries the filter's
				// columns when mergeAttributes combines them.
				addFeatureDescriptions(context,layerRequest);
				addEntry(layerRequest,entries);
				addThemeEntries(layerable,entries,layerRequest);
				loadSvgs(layerRequest.getModuleKey(),context);
						
			}		
		}		
		// A map without LOCAL_SEARCHES has no search tables to add.
		if (TaskModelHelper.getLocalSearches(aTask) != null)
		for (SearchModel srch:TaskModelHelper.getLocalSearches(aTask)){
			if (cancelToken!=null && cancelToken.isCancelled()){
				return 4;
			}
			boolean search = srch instanceof RootSearchModel;
			if (search){
				RootSearchModel rsm = (RootSearchModel) srch;
				FeatureRequest fr = SearchConverter.createRequest(rsm);				
				addEntry(fr,entries);
				addListInputs(rsm,entries);
				// Each sub-search is built against the root search's datastore and grouped like
				// the root request.
				for (SearchModel sub : rsm.getSubSearches()){
					fr=SearchConverter.buildRequest(rsm.getDatastore(),sub);					
					addEntry(fr,entries);
				}
			} 
		}
		Map<String, FeatureRequest> cleanedRequests = mergeEntries(entries);
		if (!aModule.isOnlyOnline()){
		
			reportProgress(context.getString(R.string.tab_prepare_import), context, -1, -1);
			int result = checkImportLimits(cleanedRequests,context, importArea,cancelToken);
			
			if (result==1) return 4;
			if (result == 2||result==3){
				String userMessage="";
				if (importArea!=null && maxArea!=null){
					userMessage=String.format(context.getString(R.string.module_too_many_features_import_area),maxArea);
				}
				throw new ImportException(userMessage);
			}
		}
		int r = importTables(cleanedRequests,aModule.isOnlyOnline(),context,importArea,cancelToken,aPD);
		// 1 means cancelled, so it is reported as 4 like the other cancel paths.
		return r == 1 ? 4 : r;
	}
	
	
	/**
	 * Assigns the context before delegating so that it is in place when readers call applyCursor
	 * during the import.
	 */
	@Override
	public String importData2(Context context,Module aModule, Envelope importArea, CancelToken aCancelToken, ProgressDialog aPD) throws Exception{
		this.context=context;
		return super.importData2(context, aModule, importArea, aCancelToken, aPD);
	}
	
	/**
	 * Builds a request for the theme's data type within the layer's module, structure and sub
	 * index, using the theme's own filter. When the type name equals the layer's, the entry key
	 * matches too, so merging ORs the theme filter with the layer filter and widens the attributes
	 * to the wildcard.
	 */
	protected void addThemeEntry(Map<String, List<FeatureRequest>> entries,Integer moduleKey, Integer structKey,Integer subIndex,DynamicThemeSourceModel themeSource){
		FeatureRequest request = new FeatureRequest();		
		request.setModuleKey(moduleKey); 
		request.setStructureKey(structKey);
		request.setSubIndex(subIndex);
		request.setTypeName(themeSource.getDatatypeName());
		// An empty attribute list counts as a wildcard when this request is merged with another one.
		request.setAttributes(new String[0]);
		request.setFilter(themeSource.getFilter());								
		addEntry(request,entries);		
		
	}

}
