/*
 * Implements the document view over a content provider tree through the Android DocumentsContract
 * API. Name and modification time are looked up on demand through the AndroidX single-document
 * wrapper for the stored URI. listFiles queries the provider for child document IDs and wraps each
 * one as a new node whose parent is this node.
 */
package app.documents;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;

class TreeDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    /**
     * Closes the cursor left by listFiles. A null argument is skipped, runtime exceptions
     * propagate, and checked exceptions thrown by close are dropped.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String getName() {
        return androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).getName();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long lastModified() {
        return androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).lastModified();
    }

    @Override
    public DocumentFile[] listFiles() {
        ContentResolver resolver = context.getContentResolver();
        // The children URI is built from this node's own document ID, so each child node can in
        // turn list its own children.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ArrayList<Uri> results = new ArrayList<>();
        Cursor c = null;
        try {
            c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                results.add(documentUri);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            closeQuietly(c);
        }
        Uri[] result = results.toArray(new Uri[results.size()]);
        DocumentFile[] doc = new DocumentFile[result.length];
        for (int i = 0; i < result.length; i++) {
            doc[i] = new TreeDocumentFile(this, context, result[i]);
        }
        return doc;
    }
}
