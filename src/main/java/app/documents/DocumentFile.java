/*
 * Abstract view of a document in a storage-access tree. fromTreeUri builds the root as a
 * TreeDocumentFile with no parent, addressed by the tree's own document ID, so listing can start
 * from the top of the granted tree.
 */
package app.documents;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public abstract class DocumentFile {
    private final DocumentFile parent;

    public static DocumentFile fromTreeUri(Context context, Uri uri) {
        return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)));
    }

    public abstract String getName();

    public abstract Uri getUri();

    public abstract long lastModified();

    abstract public DocumentFile[] listFiles();

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }
}
