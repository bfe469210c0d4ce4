/*
 * Splits an attachment file name into table, column and row id. It then asks an ExchangeClient,
 * built with the session, both keys and the app's version code, to read that file into dir under
 * the same name.
 */
package request;

import android.content.Context;

import app.feature2.ExchangeClient;
import app.net.status.SessionClient;
import app.util.AppVersions;

import java.io.File;

/**
 * Fetches an attachment file from the server into a directory. The file name follows the scheme
 * "table-column-id.ext" of the attachment rows.
 */
public class ServerFileRequest {

    public File fetchFile(Context context, SessionClient session, int structureKey, int moduleKey,
                          String fid, String fileName, File dir) {
        // Only the last dot is cut. For "pic-photo-17.jpg" the base is "pic-photo-17", giving
        // table "pic", column "photo" and id "17". With more dashes, the parts between column and
        // id are dropped.
        String base = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        String[] parts = base.split("-");
        if (parts.length < 3) {
            throw new IllegalArgumentException("not an attachment file name: " + fileName);
        }
        String table = parts[0];
        String column = parts[1];
        String id = parts[parts.length - 1];
        String appVersion = String.valueOf(AppVersions.getVersionCode(context));
        return new ExchangeClient(session, moduleKey, structureKey, appVersion)
                .readFile(table, column, id, "photos", dir, fileName);
    }
}
