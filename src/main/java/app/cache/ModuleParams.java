/*
 * Reads typed values from a module parameter map through Module's retrieve helpers. When a helper
 * returns null, the connection id and the struct type key become 0 and the connection UUID becomes
 * the string "0", while the struct key is returned as is and can be null.
 */
package app.cache;

import de.garverex.android.module.Module;

import java.util.Map;

public class ModuleParams {
    private final Map<String, Object> params;

    public ModuleParams(Map<String, Object> params) {
        this.params = params;
    }

    public int getConnectionId() {
        Integer connectionId = Module.retrieveIntegerParam(params, "connection_id");
        return connectionId == null ? 0 : connectionId;
    }

    public String getConnectionUuid() {
        String connectionUuid = Module.retrieveStringParam(params, "connection_uuid");
        return connectionUuid == null ? "0" : connectionUuid;
    }

    public Integer getStructKey() {
        return Module.retrieveIntegerParam(params, "struct_key");
    }

    public int getStructTypeKey() {
        Integer structTypeKey = Module.retrieveIntegerParam(params, "struct_type_key");
        return structTypeKey == null ? 0 : structTypeKey;
    }
}
