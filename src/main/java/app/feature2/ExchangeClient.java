/*
 * Talks to a remote mobile feature service. Each operation builds an argument map keyed by module,
 * structure and often transaction, invokes a named call on ServiceRegistry.mobileFeatureService,
 * runs it through SessionClient.executeWithRelogin and casts the request's result. The
 * transactionKey field is shared state: addTransaction sets it, commit, rollback and a failed
 * tryCommit clear it, and the reader, type, file-read and checksum calls send its current value.
 * Feature uploads instead take their own transaction key and app version as parameters, and they
 * send features in gzip-compressed batches of at most 100, merging the result maps of the batches.
 * The protected overrides supply argument maps and call names for the read, count and type hooks
 * declared in BaseFeatureAccess.
 */
package app.feature2;

import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import app.feature.io.FeatureOutputStream;
import app.layer.LayerException;
import logging.Logger;
import app.net.status.SessionClient;
import app.remote.ServiceRegistry;
import app.remote.ServiceRequest;
import app.remote.io.FileInput;
import app.util.ScaleUtil;

import android.text.TextUtils;

import de.garverex.android.exchange.export.ConnectionInfo;
import de.garverex.android.feature.Feature;
import de.garverex.mobile.mobile.lib.model.base.models.exp.ExportEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

@SuppressWarnings({"unchecked", "SpellCheckingInspection"})
public class ExchangeClient extends BaseFeatureAccess {

    // Boxed operation codes; insertFeatures uses the int INSERT constant below, whose value comes
    // from ExportEntity.
    @Deprecated public static final Integer OP_ADD = 1;
    @Deprecated public static final Integer OP_UPDATE = 2;
    @Deprecated public static final Integer OP_DELETE = 3;

    public static final int INSERT = ExportEntity.EXPORT_TYPE_INSERT, UPDATE = ExportEntity.EXPORT_TYPE_UPDATE,
            DELETE = ExportEntity.EXPORT_TYPE_DELETE;

    // The maximum number of features per upload request; the constructor fixes it at 100.
    private final int batchSize;

    // The key of the open server transaction; it is null until addTransaction runs and becomes
    // null again after a commit or rollback.
    private Integer transactionKey;
    private Integer moduleKey;
    private Integer structureKey;
    private SessionClient schema;
    private String appVersion;

    public ExchangeClient(SessionClient schema, Integer moduleKey, Integer structureKey, String appVersion) {
        this.appVersion = appVersion;
        this.moduleKey = moduleKey;
        this.structureKey = structureKey;
        this.schema = schema;
        this.batchSize = 100;
    }

    // @SneakyThrows lets checked exceptions, such as the one raised when streaming fails, leave
    // without a throws clause. Null or empty input returns null without contacting the server. One
    // args map is reused for all batches, and only its features entry changes from one request to
    // the next.
    @SneakyThrows
    private Map<String, String> uploadFeatureBatches(Integer transactionKey, List<Feature> features,
                                                     Integer operation, List<String> attsToIgnore,
                                                     String appVersion, Long lastModified, String pkSeq) {
        if (features == null || features.size() == 0) {
            return null;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("module_key", moduleKey);
        args.put("structure_key", structureKey);
        args.put("transaction_key", transactionKey);
        args.put("operation", operation);
        args.put("atts2ignore", joinAttributes(attsToIgnore));
        args.put("app_version", appVersion);
        args.put("last_modified", lastModified);

        Map<String, String> result = null;

        // pk_seq is sent only when given; insertFeatures passes its pk here.
        if (pkSeq != null){
            args.put("pk_seq", pkSeq);
        }

        // For example, 250 features give batches of 100, 100 and 50, and each batch is sent as its
        // own write_mobile_features request.
        List<List<Feature>> featureLists = partitionFeatures(features, batchSize);

        for (List<Feature> featureList : featureLists) {

            if (featureList == null || featureList.size() == 0) {
                continue;
            }

            // The initial buffer size is a guess of 512 bytes per feature, for example 51200 for a
            // full batch of 100; the stream grows beyond that as needed.
            int capacity = featureList.size() * 512;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(capacity);

            FeatureSchema featureType = null;
            FeatureOutputStream out = null;
            try {
                // The schema for the whole batch is taken from the batch's first feature.
                featureType = featureList.get(0).getFeatureType();
                out = new FeatureOutputStream(new GZIPOutputStream(buffer), featureType, 1);
                for (Feature feature : featureList) {
                    out.writeFeature(feature);
                }
            } catch (Throwable e) {
                // A failure is logged with the schema name and rethrown. This stops the remaining
                // batches, and the results of batches already sent are not returned.
                String dataset = featureType == null ? "unknown schema" : featureType.getSchemaName();
                String message = "could not stream features (" + dataset + ") for uploading: " + e.getMessage();
                Logger.log(message);
                throw new Exception(message);
            } finally {
                // Both streams are closed before the buffer is read below, whether or not writing
                // succeeded.
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(buffer);
            }
            ByteArrayInputStream input = new ByteArrayInputStream(buffer.toByteArray());
            args.put("features", input);

            ServiceRequest write = ServiceRegistry.mobileFeatureService.invoke("write_mobile_features", args);
            this.schema.executeWithRelogin(write);
            Map<String, String> current = (Map<String, String>) write.getResult();
            // The first non-null result map becomes the return value, and the maps of later
            // batches are merged into it, with a later key overwriting an earlier one. If every
            // batch returns null, the method returns null.
            if (result == null){
                result = current;
            } else {
                if(current != null){
                    result.putAll(current);
                }
            }
        }
        return result;
    }

    // Input of at most batchSize features is returned as a one-element list that holds the
    // caller's own list. Otherwise the features are cut in order into new lists. A count that is
    // an exact multiple, for example 200, leaves no empty trailing list, because a sublist is only
    // created when a feature arrives.
    private List<List<Feature>> partitionFeatures(List<Feature> features, int batchSize){
        List<List<Feature>> list = new ArrayList<>();
        if(features.size() <= batchSize){
            list.add(features);
            return list;
        }

        List<Feature> sublist = null;
        for (Feature feature : features) {
            if (sublist == null) {
                sublist = new ArrayList<>(batchSize);
            }
            sublist.add(feature);
            if (sublist.size() == batchSize) {
                list.add(sublist);
                sublist = null;
            }
        }
        if (sublist != null && sublist.size() > 0) {
            list.add(sublist);
        }
        return list;
    }

    // Returns the service's Boolean result as is, or false after logging when the call throws.
    private Boolean runAfterProcessReady(Map<String, Object> args){

        try {
            ServiceRequest request = ServiceRegistry.mobileFeatureService.invoke("execute_after_process_ready", args);
            ServiceRequest execute = this.schema.executeWithRelogin(request);
            return (Boolean) execute.getResult();
        } catch (Exception e) {
            Logger.log("executing execute_after_process_ready: " + e.getMessage());
            return false;
        }
    }

    // Follows the same pattern as runAfterProcessReady, but for the execute_before_process_start
    // call.
    private Boolean runBeforeProcessStart(Map<String, Object> args){
        try {
            ServiceRequest request = ServiceRegistry.mobileFeatureService.invoke("execute_before_process_start", args);
            ServiceRequest execute = this.schema.executeWithRelogin(request);
            return (Boolean) execute.getResult();
        } catch (Exception e) {
            Logger.log("executing execute_before_process_start: " + e.getMessage());
            return false;
        }
    }

    // Joins names with '|', so [a, b, c] gives "a|b|c". Null or empty input gives null, and a
    // single name is returned unchanged.
    private String joinAttributes(List<String> names) {
        if (names == null) {
            return null;
        }
        int size = names.size();
        if (size == 0) {
            return null;
        }
        if (size == 1) {
            return names.get(0);
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int l = size - 1;
        for (String name : names) {
            sb.append(name);
            // The separator is added only between names, so the result never ends with '|'.
            if (i < l) {
                sb.append('|');
            }
            i++;
        }
        return sb.toString();
    }

    // Sends INSERT with pk as pk_seq and no last-modified time.
    public Map<String, String> insertFeatures(Integer transactionKey,
                                              List<Feature> features,
                                              String pk,
                                              List<String> attsToIgnore,
                                              String appVersion) {
        return uploadFeatureBatches(transactionKey, features, INSERT, attsToIgnore, appVersion, null, pk);
    }

    // transaction_key is sent only while a transaction is open. The file_name argument is field
    // when given and the file's own name otherwise. The service result is unboxed to an int.
    public int uploadFile(ConnectionInfo ci, String type, String field, File file) {
        Map<String, Object> args = new HashMap<>();

        if (transactionKey != null) {
            args.put("transaction_key", transactionKey);
        }
        args.put("module_key", moduleKey);
        args.put("structure_key", structureKey);
        args.put("admin_id", ci.getAdminID());
        args.put("directory", type);
        args.put("file_name", field == null ? file.getName() : field);
        args.put("file", file);
        args.put("file_last_modified", file.lastModified());
        ServiceRequest request = ServiceRegistry.mobileFeatureService.invoke("write_mobile_file", args);
        this.schema.executeWithRelogin(request);
        return (int) request.getResult();
    }

    // pk_column is added only when the request has a label, a null filter is sent as an empty
    // string, and fid_filter is sent only when ignoreBbox is true. It uses the appVersion given at
    // construction, not one passed per call.
    @Override
    protected Map<String, Object> readerParams(FeatureRequest request, boolean ignoreBbox) {
        Map<String, Object> args = new HashMap<>();
        args.put("module_key", moduleKey);
        args.put("structure_key", structureKey);
        args.put("transaction_key", transactionKey);
        args.put("type_name", request.getTypeName());
        if (request.getLabel() != null) {
            args.put("pk_column", request.getLabel());
        }

        args.put("column_names", joinAttributes(request));

        String filter = request.getFilter();
        args.put("filter", filter == null ? "" : filter);
        if (ignoreBbox) {
            args.put("fid_filter", request.getFidFilter());
        }

        args.put("app_version", appVersion);
        return args;
    }

    // Like readerParams, but without column, filter or fid arguments.
    @Override
    protected Map<String, Object> typeParams(FeatureRequest request) {
        Map<String, Object> args = new HashMap<>();
        args.put("module_key", moduleKey);
        args.put("structure_key", structureKey);
        args.put("transaction_key", transactionKey);
        args.put("type_name", request.getTypeName());
        if (request.getLabel() != null) {
            args.put("pk_column", request.getLabel());
        }

        args.put("app_version", appVersion);
        return args;
    }

    // Counts use get_mobile_count with whatever map the caller built.
    @Override
    protected ServiceRequest<?> countCall(Map<String, Object> args) {
        return ServiceRegistry.mobileFeatureService.invoke("get_mobile_count", args);
    }

    @Override
    protected ServiceRequest<FeatureIterator> readerCall(Map<String, Object> args) {
        return ServiceRegistry.mobileFeatureService.invoke("get_mobile_feature_reader", args);
    }

    @Override
    protected ServiceRequest<FeatureSchema> typeCall(Map<String, Object> args) {
        return ServiceRegistry.mobileFeatureService.invoke("get_mobile_feature_type", args);
    }

    // Opens a server transaction and keeps its key in the field, so later reader, type and file
    // calls send it.
    public Integer addTransaction() {
        Map<String, Object> args = new HashMap<>();
        args.put("module_key", moduleKey);
        args.put("structure_key", structureKey);
        ServiceRequest request = ServiceRegistry.mobileFeatureService.invoke("add_transaction", args);
        schema.executeWithRelogin(request);
        transactionKey = (Integer) request.getResult();
        return transactionKey;
    }

    // Commits the key passed in, but afterwards clears the field whichever key was passed. If the
    // service call throws, the field keeps its value.
    public void commitTransaction(Integer transactionKey) {
        Map<String, Object> args = new HashMap<>();
        args.put("transaction_key", transactionKey);
        ServiceRequest request = ServiceRegistry.mobileFeatureService.invoke("commit_transaction", args);
        this.schema.executeWithRelogin(request);
        this.transactionKey = null;
    }

    // Commits the open transaction, if there is one. It returns true on success, and false when
    // nothing is open or the commit raised LayerException; in that case the key is dropped, so
    // later calls no longer send it. Any other exception propagates and leaves the key set.
    public boolean tryCommit() {
        if (transactionKey != null) {
            try {
                commitTransaction(transactionKey);
                return true;
            } catch (Exception e) {
                // the service call may raise LayerException without declaring it
                if (!(e instanceof LayerException)) {
                    throw e;
                }
                transactionKey = null;
                return false;
            }
        }
        return false;
    }


    // Type 1 runs execute_before_process_start and type 2 runs execute_after_process_ready; any
    // other type sends nothing and returns false. processKey is sent as process_type, and
    // type_name is sent only when table is neither null nor empty.
    public Boolean executeProcess(int type, int processKey, String table){
        Map<String, Object> args = new HashMap<>();
        args.put("module_key", moduleKey);
        args.put("structure_key", structureKey);
        args.put("process_type", processKey);
        if(!TextUtils.isEmpty(table)) {
            args.put("type_name", table);
        }
        Boolean success = false;
        switch (type){
            case 1:
                success = runBeforeProcessStart(args);;
                break;
            case 2:
                success = runAfterProcessReady(args);;
                break;
        }
        return success;
    }

    public SessionClient getSchema() {
        return schema;
    }

    // Never returns null: a failed call is logged and, like a null result, gives an empty list.
    public List<String[]> getLogMessages(Integer transactionKey){
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("transaction_key", transactionKey);
        ServiceRequest request;
        List<String[]> logs = null;
        try {
            request = ServiceRegistry.mobileFeatureService.invoke("get_log_messages", args);
            this.schema.executeWithRelogin(request);
            logs = (List<String[]>) request.getResult();
        } catch (Exception e) {
            Logger.log("could not get log messages from server");
        }

        if(logs == null){
            logs = new ArrayList<>(0);
        }
        return logs;
    }

    // Returns null at once when ScaleUtil.isNotBlank rejects fid. The parent directory is created
    // if needed, and failing to create it is the only case that throws LayerException; service
    // errors are logged and give null. The request reads its response through a FileInput on
    // parent/name, and the method returns whatever File the request reports as its result.
    public File readFile(String table, String field, String fid, String type, File parent, String name) throws LayerException {
        if (!ScaleUtil.isNotBlank(fid)) {
            return null;
        }
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                throw new LayerException("could not create dir " + parent.getName() + " for file " + name);
            }
        }

        File file = null;
        Map<String, Object> args = new HashMap<>();
        args.put("module_key", moduleKey);
        args.put("structure_key", structureKey);
        args.put("transaction_key", transactionKey);
        args.put("type_name", table);
        args.put("column_name", field);
        args.put("directory", type);
        args.put("fid", fid);

        try {
            File target = new File(parent, name);
            ServiceRequest request = ServiceRegistry.mobileFeatureService.invoke("read_mobile_file", args);
            request.setReader(new FileInput(target));
            ServiceRequest exec = schema.executeWithRelogin(request);
            file = (File) exec.getResult();
        } catch (Exception e) {
            Logger.log("executing read_mobile_file: " + e.getMessage());
        }

        return file;
    }

    // filter and fid_filter are sent even when null. Any failure is logged and, as with a null
    // result, gives an empty map, so the return value is never null.
    public Map<String, Long> getFileChecksums(String table, String field, String type, String filter, String fidFilter) {
        Map<String, Long> remote = null;

        Map<String, Object> args = new HashMap<>();
        args.put("module_key", moduleKey);
        args.put("structure_key", structureKey);
        args.put("transaction_key", transactionKey);
        args.put("type_name", table);
        args.put("column_name", field);
        args.put("directory", type);
        args.put("filter", filter);
        args.put("fid_filter", fidFilter);
        try {
            ServiceRequest request = ServiceRegistry.mobileFeatureService.invoke("read_mobile_file_checksums", args);
            schema.executeWithRelogin(request);
            remote = (Map<String, Long>) request.getResult();
        } catch (Exception e) {
            Logger.log("executing read_mobile_file_checksums: " + e.getMessage());
        }

        if (remote == null) {
            remote = new HashMap<>();
        }

        return remote;
    }

    // Rolls back the key passed in and then clears the field; as with commit, a call that throws
    // leaves the field unchanged.
    public void rollbackTransaction(Integer transactionKey) {
        Map<String, Object> args = new HashMap<>();
        args.put("transaction_key", transactionKey);
        ServiceRequest request = ServiceRegistry.mobileFeatureService.invoke("rollback_transaction", args);
        schema.executeWithRelogin(request);
        this.transactionKey = null;
    }

    // Runs the same batched upload as insertFeatures, but with an operation and last-modified time
    // chosen by the caller and no pk_seq.
    public Map<String, String> uploadFeatures(Integer transactionKey,
                                              List<Feature> features,
                                              Integer operation,
                                              List<String> attsToIgnore,
                                              String appVersion,
                                              Long lastModified) {
        return uploadFeatureBatches(transactionKey, features, operation, attsToIgnore, appVersion, lastModified, null);
    }
}
