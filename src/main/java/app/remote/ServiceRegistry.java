/*
 * Builds a fixed catalogue of remote service descriptions once, when the class is initialised, and
 * exposes each one as a public static constant. Each private factory creates ServiceParameter
 * objects that pair a parameter name with its Java value type. It groups them into ServiceMethod
 * objects that also carry a request type and a return type, and wraps those methods in a
 * ServiceDefinition under a service name. The factories share no state and read none of the
 * constants, so each definition is independent of the others. Every method here that takes an
 * InputStream or File parameter is marked HTTP_MULTIPART_REQUEST, and every other method is marked
 * HTTP_POST_REQUEST.
 */
package app.remote;

import app.remote.ServiceMethod.RequestType;
import app.remote.ServiceMethod.ReturnType;
import java.io.File;
import java.io.InputStream;

public class ServiceRegistry {
   
   /**
    * Static fields are initialised in declaration order, each by calling its factory. The
    * factories touch no other constant today, but a factory that read a constant declared below
    * its own field would see null at that point.
    */
   public static final ServiceDefinition loginService = createLoginService();
   public static final ServiceDefinition featureService = createFeatureService();
   public static final ServiceDefinition symbolService = createSymbolService();
   public static final ServiceDefinition mobileMapService = createMobileMapService();
   public static final ServiceDefinition moduleService = createModuleService();
   public static final ServiceDefinition mobileFeatureService = createMobileFeatureService();
   public static final ServiceDefinition mobileModuleService = createMobileModuleService();
   public static final ServiceDefinition moduleFileService = createModuleFileService();
                                                                                                                         
   /**
    * Describes the "feature" service with eight methods. Each parameter object is created once and
    * the same instance is placed in several method arrays. Changing moduleKeyParam, for example,
    * changes it for all seven methods that list it.
    */
   private static final ServiceDefinition createFeatureService() {
      ServiceParameter moduleKeyParam = new ServiceParameter("module_key", Integer.class);
      ServiceParameter structureKeyParam = new ServiceParameter("structure_key", Integer.class);
      ServiceParameter typeNameParam = new ServiceParameter("type_name", String.class);
      ServiceParameter filterParam = new ServiceParameter("filter", String.class);
      ServiceParameter fidFilterParam = new ServiceParameter("fid_filter", String.class);
      ServiceParameter mobileParam = new ServiceParameter("mobile", Boolean.class);
      ServiceParameter featuresParam = new ServiceParameter("features", InputStream.class);
      ServiceParameter operationParam = new ServiceParameter("operation", Integer.class);
      // Only get_feature_type and get_feature_reader are marked RETURN_STREAM; the other six
      // feature methods are RETURN_OBJECT.
      ServiceMethod getFeatureType = new ServiceMethod("get_feature_type", new ServiceParameter[] { moduleKeyParam, structureKeyParam, typeNameParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);
      ServiceMethod getTypeNames = new ServiceMethod("get_type_names", new ServiceParameter[] { moduleKeyParam, structureKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      // The mobile parameter is listed before fid_filter here. get_count below takes the same
      // first five parameters in the same order, but without fid_filter.
      ServiceMethod getFeatureReader = new ServiceMethod("get_feature_reader", new ServiceParameter[] { moduleKeyParam, structureKeyParam, typeNameParam, filterParam, mobileParam, fidFilterParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);      
      // Alone among the feature methods, edit_features takes an InputStream parameter and is
      // marked HTTP_MULTIPART_REQUEST. The meaning of its Integer operation values is not defined
      // in this class.
      ServiceMethod editFeatures = new ServiceMethod("edit_features", new ServiceParameter[] { moduleKeyParam, structureKeyParam, operationParam, featuresParam }, RequestType.HTTP_MULTIPART_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod isReadonly = new ServiceMethod("is_readonly", new ServiceParameter[] { moduleKeyParam, structureKeyParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod getCount = new ServiceMethod("get_count", new ServiceParameter[] { moduleKeyParam, structureKeyParam, typeNameParam, filterParam, mobileParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod getMetadata = new ServiceMethod("get_metadata", new ServiceParameter[] { moduleKeyParam, structureKeyParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      // An empty array, not null, is passed, so get_metadata_all declares no parameters at all.
      ServiceMethod getMetadataAll = new ServiceMethod("get_metadata_all", new ServiceParameter[] { }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      // The methods are handed over in this array order. Every factory except the mobile module
      // and module file ones uses this four-argument ServiceDefinition form with null and 0.
      return new ServiceDefinition("feature", null, 0, new ServiceMethod[] { getFeatureType, getTypeNames, getFeatureReader, editFeatures, isReadonly, getCount, getMetadata, getMetadataAll }); 
   }
   
   /**
    * Describes the "http-login" service with thirteen methods. Five of them (echo, logout,
    * get_user_info, session_keepalive and server_info) take no parameters.
    */
   private static final ServiceDefinition createLoginService() {
      ServiceParameter nameParam = new ServiceParameter("name", String.class);
      ServiceParameter subuserNameParam = new ServiceParameter("subuser_name", String.class);
      // client_version is typed Integer here, unlike the String app_version used by the mobile
      // feature service.
      ServiceParameter clientVersionParam = new ServiceParameter("client_version", Integer.class);
      ServiceParameter pwdParam = new ServiceParameter("pwd", String.class);
      ServiceParameter pwdAdminParam = new ServiceParameter("pwd_admin", String.class);
      ServiceParameter usrFileNameParam = new ServiceParameter("usr_file_name", String.class);
      ServiceParameter usrFileTypeParam = new ServiceParameter("usr_file_type", String.class);
      ServiceParameter clientIsMobileParam = new ServiceParameter("client_ismobile", Boolean.class);
      ServiceParameter deviceIdParam = new ServiceParameter("device_id", String.class);
      ServiceParameter componentKeyParam = new ServiceParameter("component_key", Integer.class);
      ServiceParameter clientMachineCodeParam = new ServiceParameter("clientmachinecode", String.class);
      ServiceParameter clientMachineNameParam = new ServiceParameter("clientmachinename", String.class);
      ServiceParameter clientMachineOsParam = new ServiceParameter("clientmachineos", String.class);
      ServiceMethod echo = new ServiceMethod("echo", new ServiceParameter[] {}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod checkVersion = new ServiceMethod("check_version", new ServiceParameter[] { componentKeyParam, clientVersionParam, clientIsMobileParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      // login_user takes eleven parameters, and it is the only method with the three clientmachine
      // parameters. subuser_login_as_subuser below takes the other eight, but lists subuser_name
      // before pwd, whereas login_user lists pwd second.
      ServiceMethod loginUser = new ServiceMethod("login_user", new ServiceParameter[] { nameParam, pwdParam, subuserNameParam, pwdAdminParam, clientVersionParam, componentKeyParam, clientIsMobileParam, deviceIdParam, clientMachineCodeParam, clientMachineNameParam, clientMachineOsParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod loginAsSubuser = new ServiceMethod("subuser_login_as_subuser", new ServiceParameter[] { nameParam, subuserNameParam, pwdParam, pwdAdminParam, clientVersionParam, componentKeyParam, clientIsMobileParam, deviceIdParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod needsAdminLogin = new ServiceMethod("needs_admin_login", new ServiceParameter[] { nameParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod loginUserAdmin = new ServiceMethod("login_user_admin", new ServiceParameter[] { nameParam, pwdAdminParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod logout = new ServiceMethod("logout", new ServiceParameter[] {}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod getUserFilelist = new ServiceMethod("get_user_filelist", new ServiceParameter[] { usrFileTypeParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      // get_user_file is the only login method marked RETURN_STREAM. It takes the same
      // usr_file_type as get_user_filelist, plus a usr_file_name.
      ServiceMethod getUserFile = new ServiceMethod("get_user_file", new ServiceParameter[] { usrFileNameParam, usrFileTypeParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);
      ServiceMethod sendUserPwd = new ServiceMethod("send_user_pwd", new ServiceParameter[] { nameParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod getUserInfo = new ServiceMethod("get_user_info", new ServiceParameter[] { }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod sessionKeepalive = new ServiceMethod("session_keepalive", new ServiceParameter[] {}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod serverInfo = new ServiceMethod("server_info", new ServiceParameter[] {}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      return new ServiceDefinition("http-login", null, 0, new ServiceMethod[] { echo, checkVersion, loginUser, loginAsSubuser, needsAdminLogin, loginUserAdmin, logout, getUserFilelist, getUserFile, sendUserPwd, getUserInfo, sessionKeepalive, serverInfo }); 
   }
   
   /**
    * Describes the "mobile_feature" service, the largest here, with nineteen methods built from
    * twenty-five parameters. Every method takes module_key except commit_transaction,
    * rollback_transaction and get_log_messages.
    */
   private static final ServiceDefinition createMobileFeatureService() {
      ServiceParameter modulKeyParam = new ServiceParameter("module_key", Integer.class);
      ServiceParameter structureKeyParam = new ServiceParameter("structure_key", Integer.class);
      ServiceParameter transactionKeyParam = new ServiceParameter("transaction_key", Integer.class);
      ServiceParameter lockNameParam = new ServiceParameter("lock_name", String.class);
      ServiceParameter lockIdParam = new ServiceParameter("lock_id", Integer.class);
      ServiceParameter appVersionParam = new ServiceParameter("app_version", String.class);
      ServiceParameter typeNameParam = new ServiceParameter("type_name", String.class);
      ServiceParameter columnNameParam = new ServiceParameter("column_name", String.class);
      ServiceParameter columnNamesParam = new ServiceParameter("column_names", String.class);
      ServiceParameter pkColumnParam = new ServiceParameter("pk_column", String.class);
      ServiceParameter pkSeqParam = new ServiceParameter("pk_seq", String.class);
      ServiceParameter filterParam = new ServiceParameter("filter", String.class);
      ServiceParameter fidParam = new ServiceParameter("fid", String.class);
      ServiceParameter fidFilterParam = new ServiceParameter("fid_filter", String.class);
      ServiceParameter featuresParam = new ServiceParameter("features", InputStream.class);
      ServiceParameter operationParam = new ServiceParameter("operation", Integer.class);
      ServiceParameter atts2IgnoreParam = new ServiceParameter("atts2ignore", String.class);
      ServiceParameter lastModifiedParam = new ServiceParameter("last_modified", Long.class);
      ServiceParameter adminIdParam = new ServiceParameter("admin_id", Integer.class);
      ServiceParameter adminUuidParam = new ServiceParameter("admin_uuid", String.class);
      ServiceParameter directoryParam = new ServiceParameter("directory", String.class);
      ServiceParameter fileNameParam = new ServiceParameter("file_name", String.class);
      ServiceParameter fileParam = new ServiceParameter("file", File.class);      
      ServiceParameter fileLastModifiedParam = new ServiceParameter("file_last_modified", Long.class);      
      ServiceParameter processTypeParam = new ServiceParameter("process_type", Integer.class);      
     // add_transaction takes only module_key and structure_key. commit_transaction,
     // rollback_transaction and get_log_messages take transaction_key alone. Every other method in
     // this service also takes transaction_key, except is_mobile_readonly and the two execute
     // methods.
     ServiceMethod addTransaction = new ServiceMethod("add_transaction", new ServiceParameter[] { modulKeyParam, structureKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
     ServiceMethod commitTransaction = new ServiceMethod("commit_transaction", new ServiceParameter[] { transactionKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
     ServiceMethod rollbackTransaction = new ServiceMethod("rollback_transaction", new ServiceParameter[] { transactionKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
     ServiceMethod getLogMessages = new ServiceMethod("get_log_messages", new ServiceParameter[] { transactionKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);      
     // add_lock_info names its lock with a String lock_name. remove_lock_info, query_lock_info,
     // lock_features and unlock_features identify the lock with an Integer lock_id instead.
     ServiceMethod addLockInfo = new ServiceMethod("add_lock_info", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, lockNameParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT); 
     ServiceMethod removeLockInfo = new ServiceMethod("remove_lock_info", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, lockIdParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);      
     ServiceMethod queryLockInfo = new ServiceMethod("query_lock_info", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, lockIdParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);  
     // lock_features narrows its selection by filter and fid_filter. unlock_features takes the
     // same leading parameters with no filters, and both end with app_version.
     ServiceMethod lockFeatures = new ServiceMethod("lock_features", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, lockIdParam, typeNameParam, pkColumnParam, filterParam, fidFilterParam, appVersionParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
     ServiceMethod unlockFeatures = new ServiceMethod("unlock_features", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, lockIdParam, typeNameParam, pkColumnParam, appVersionParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
     ServiceMethod getMobileFeatureType = new ServiceMethod("get_mobile_feature_type", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, typeNameParam, pkColumnParam, appVersionParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM); 
     // get_mobile_feature_reader is the only method taking column_names, declared as a single
     // String. get_mobile_count below takes the same parameters without column_names.
     ServiceMethod getMobileFeatureReader = new ServiceMethod("get_mobile_feature_reader", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, typeNameParam, pkColumnParam, columnNamesParam, filterParam, fidFilterParam, appVersionParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM); 
     // write_mobile_features sends the features InputStream and so is marked
     // HTTP_MULTIPART_REQUEST. It is the only method taking pk_seq, atts2ignore and the Long
     // last_modified.
     ServiceMethod writeMobileFeatures = new ServiceMethod("write_mobile_features", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, operationParam, featuresParam, pkColumnParam, pkSeqParam, atts2IgnoreParam, appVersionParam, lastModifiedParam}, RequestType.HTTP_MULTIPART_REQUEST, ReturnType.RETURN_OBJECT);
     ServiceMethod getMobileCount = new ServiceMethod("get_mobile_count", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, typeNameParam, pkColumnParam, filterParam, fidFilterParam, appVersionParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
     ServiceMethod isMobileReadonly = new ServiceMethod("is_mobile_readonly", new ServiceParameter[] { modulKeyParam, structureKeyParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);         
     // write_mobile_file is the other multipart method in this service. It sends a java.io.File
     // with directory, file_name and a Long file_last_modified, plus admin_id and admin_uuid.
     // read_mobile_file below returns a stream and selects by fid. read_mobile_file_checksums
     // returns an object and selects by filter and fid_filter instead.
     ServiceMethod writeMobileFile = new ServiceMethod("write_mobile_file", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, adminIdParam, adminUuidParam, directoryParam, fileNameParam, fileParam, fileLastModifiedParam}, RequestType.HTTP_MULTIPART_REQUEST, ReturnType.RETURN_OBJECT);
     ServiceMethod readMobileFile = new ServiceMethod("read_mobile_file", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, typeNameParam, columnNameParam, directoryParam, fidParam}, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);
     ServiceMethod readMobileFileChecksums = new ServiceMethod("read_mobile_file_checksums", new ServiceParameter[] { modulKeyParam, structureKeyParam, transactionKeyParam, typeNameParam, columnNameParam, directoryParam, filterParam, fidFilterParam  }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
     // execute_before_process_start and execute_after_process_ready take identical parameter
     // lists, with an Integer process_type and no transaction_key.
     ServiceMethod executeBeforeProcessStart = new ServiceMethod("execute_before_process_start", new ServiceParameter[] { modulKeyParam, structureKeyParam, processTypeParam, typeNameParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT); 
     ServiceMethod executeAfterProcessReady = new ServiceMethod("execute_after_process_ready", new ServiceParameter[] { modulKeyParam, structureKeyParam, processTypeParam, typeNameParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      // The array order differs from the declaration order: is_mobile_readonly is placed before
      // get_mobile_count.
      return new ServiceDefinition("mobile_feature", null, 0, new ServiceMethod[] { addTransaction, commitTransaction, rollbackTransaction, getLogMessages, addLockInfo, removeLockInfo, queryLockInfo, lockFeatures, unlockFeatures, getMobileFeatureType, getMobileFeatureReader, writeMobileFeatures, isMobileReadonly, getMobileCount, writeMobileFile, readMobileFile, readMobileFileChecksums, executeBeforeProcessStart, executeAfterProcessReady }); 
   }  
         
   /**
    * Describes the "mobile_map" service with seven methods. retrieve_module_maps takes only
    * module_key, and the rest form two parallel sets. The base map set takes no module_key, while
    * the module map set takes module_key and map_file. Each set has a RETURN_STREAM getter, a
    * checksum getter and an is_..._current method that adds a Long checksum.
    */
   private static final ServiceDefinition createMobileMapService() {
      ServiceParameter moduleKeyParam = new ServiceParameter("module_key", Integer.class);
      ServiceParameter checksumParam = new ServiceParameter("checksum", Long.class);
      ServiceParameter mapFileParam = new ServiceParameter("map_file", String.class);
      ServiceMethod retrieveModuleMaps = new ServiceMethod("retrieve_module_maps", new ServiceParameter[] { moduleKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod getBaseMap = new ServiceMethod("get_base_map", new ServiceParameter[] { }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);      
      ServiceMethod getBaseMapChecksum = new ServiceMethod("get_base_map_checksum", new ServiceParameter[] { }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);      
      ServiceMethod isBaseMapCurrent = new ServiceMethod("is_base_map_current", new ServiceParameter[] { checksumParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);      
      ServiceMethod getModuleMap = new ServiceMethod("get_module_map", new ServiceParameter[] { moduleKeyParam, mapFileParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);      
      ServiceMethod getModuleMapChecksum = new ServiceMethod("get_module_map_checksum", new ServiceParameter[] { moduleKeyParam, mapFileParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);      
      ServiceMethod isModuleMapCurrent = new ServiceMethod("is_module_map_current", new ServiceParameter[] { moduleKeyParam, mapFileParam, checksumParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);      
      return new ServiceDefinition("mobile_map", null, 0, new ServiceMethod[] { retrieveModuleMaps, getBaseMap, getBaseMapChecksum, isBaseMapCurrent, getModuleMap, getModuleMapChecksum, isModuleMapCurrent }); 
   }
   
   
   /**
    * Describes the "module" service with three methods. struct_type_filter is typed int[], the
    * only array-typed parameter in the registry.
    */
   private static final ServiceDefinition createModuleService() {
      ServiceParameter structTypeFilterParam = new ServiceParameter("struct_type_filter", int[].class);
      ServiceParameter moduleKeyParam = new ServiceParameter("module_key", Integer.class);
      ServiceParameter includeWarningsParam = new ServiceParameter("include_warnings", Boolean.class);
      ServiceMethod getModules = new ServiceMethod("get_modules", new ServiceParameter[] { structTypeFilterParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod getDatabaseType = new ServiceMethod("get_database_type", new ServiceParameter[] { moduleKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);      
      ServiceMethod  getModulesError = new ServiceMethod("get_modules_error", new ServiceParameter[] { moduleKeyParam, includeWarningsParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      return new ServiceDefinition("module", null, 0, new ServiceMethod[] { getModules, getDatabaseType, getModulesError }); 
   }
   
   /**
    * Describes the "mobile_module" service with four methods. get_mobile_modules_applist takes no
    * parameters, and the other three take app_key then module_key. Only
    * get_mobile_module_appdefinition is marked RETURN_STREAM.
    */
   private static final ServiceDefinition createMobileModuleService() {
      ServiceParameter appKeyParam = new ServiceParameter("app_key", Integer.class);
      ServiceParameter moduleKeyParam = new ServiceParameter("module_key", Integer.class);
      ServiceMethod getMobileModulesAppList = new ServiceMethod("get_mobile_modules_applist", new ServiceParameter[] { }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);
      ServiceMethod getMobileModuleAppDefinition = new ServiceMethod("get_mobile_module_appdefinition", new ServiceParameter[] { appKeyParam, moduleKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);      
      ServiceMethod getMobileModuleAppInfo = new ServiceMethod("get_mobile_module_appinfo", new ServiceParameter[] { appKeyParam, moduleKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);      
      ServiceMethod getMobileModuleParameters = new ServiceMethod("get_mobile_module_parameters", new ServiceParameter[] { appKeyParam, moduleKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_OBJECT);     
      // Uses the three-argument ServiceDefinition constructor, which omits the null argument that
      // the other factories pass.
      return new ServiceDefinition("mobile_module", 0, new ServiceMethod[] { getMobileModulesAppList, getMobileModuleAppDefinition, getMobileModuleAppInfo, getMobileModuleParameters }); 
   }
   
   /**
    * Describes the "module_file" service with one stream-returning method, get_file. It is keyed
    * by module_key, file_upload_key and a String obj_id, and also uses the three-argument
    * constructor.
    */
   private static final ServiceDefinition createModuleFileService() {
      ServiceParameter moduleKeyParam = new ServiceParameter("module_key", Integer.class);
      ServiceParameter fileUploadKeyParam = new ServiceParameter("file_upload_key", Integer.class);
      ServiceParameter objIdParam = new ServiceParameter("obj_id", String.class);
      ServiceMethod getFile = new ServiceMethod("get_file", new ServiceParameter[] { moduleKeyParam, fileUploadKeyParam, objIdParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);    
      return new ServiceDefinition("module_file", 0, new ServiceMethod[] { getFile }); 
   }
   
   
   /**
    * Describes the "symbol" service with one stream-returning method, get_all_symbols, which takes
    * only module_key.
    */
   private static final ServiceDefinition createSymbolService()  {
      ServiceParameter modulKeyParam = new ServiceParameter("module_key", Integer.class);
      ServiceMethod getAllSymbols = new ServiceMethod("get_all_symbols", new ServiceParameter[] { modulKeyParam }, RequestType.HTTP_POST_REQUEST, ReturnType.RETURN_STREAM);
      return new ServiceDefinition("symbol", null, 0, new ServiceMethod[] { getAllSymbols });
   }
    
}
