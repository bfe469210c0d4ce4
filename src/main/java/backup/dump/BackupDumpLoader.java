/*
 * Reads backup files from one document directory and deletes them through the ContentResolver.
 * listBackups first filters the directory listing by the keys of namespaceNameMap. It then turns
 * each kept file into a BackupDumpData whose type comes from resolveNamespaceName, which looks up
 * a version-like part of the file name in the same map after stripping a trailing percent sign
 * from each key. A null or empty map turns off both steps: every file is kept and each type is the
 * empty string.
 */
package backup.dump;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import kotlin.ResultKt;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class BackupDumpLoader implements BackupDumpSource {
    private final androidx.documentfile.provider.DocumentFile backupDirectory;
    /**
     * May be null; its keys act as file-name substrings for filtering and, minus a trailing %, as
     * lookup keys for the type.
     */
    private final HashMap<String, String> namespaceNameMap;
    private final ContentResolver contentResolver;

    public BackupDumpLoader(androidx.documentfile.provider.DocumentFile backupDirectory, HashMap<String, String> namespaceNameMap, ContentResolver contentResolver) {
        this.backupDirectory = backupDirectory;
        this.namespaceNameMap = namespaceNameMap;
        this.contentResolver = contentResolver;
    }

    @Override
    public List<BackupDumpData> listBackups() {
        List list = new ArrayList();
        androidx.documentfile.provider.DocumentFile[] files = this.backupDirectory.listFiles();
        ArrayList matchingFiles = new ArrayList();
        for (androidx.documentfile.provider.DocumentFile documentFile : files) {
            Iterable<String> keys;
            boolean matches;
            Map map = this.namespaceNameMap;
            // A null or empty map keeps every file; otherwise a file is kept once kotlin.text.StringsKt.I accepts
            // its name for at least one key.
            if (map == null || map.isEmpty()) {
                matches = true;
            } else {
                keys = this.namespaceNameMap.keySet();
                Iterable<String> iterable = keys;
                matches = false;
                if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                    for (String key : iterable) {
                        String name = documentFile.getName();
                        if (name != null) {
                            // Case-sensitive substring test, so key "ns" keeps "ns_1" but not
                            // "NS_1"; a file with a null name never matches any key.
                            if (kotlin.text.StringsKt.contains(name, key, false)) {
                                matches = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (matches) {
                matchingFiles.add(documentFile);
            }
        }
        for (androidx.documentfile.provider.DocumentFile documentFile : (List<androidx.documentfile.provider.DocumentFile>) matchingFiles) {
            String uri = documentFile.getUri().toString();
            // String.valueOf turns a null name into the text "null", so the stored name is never
            // null.
            String name = String.valueOf(documentFile.getName());
            String namespaceName = resolveNamespaceName(name);
            long lastModified = documentFile.lastModified();
            list.add(new BackupDumpData(uri, name, namespaceName, lastModified));
        }
        return list;
    }

    @Override
    public boolean deleteBackup(BackupDump backupDump) {
        Object result;
        try {
            // The boolean from deleteDocument is boxed as the result, and any throwable is
            // captured as a Result failure instead of propagating.
            result = (Boolean.valueOf(DocumentsContract.deleteDocument(this.contentResolver, Uri.parse(backupDump.getUri()))));
        } catch (Throwable error) {
            result = (ResultKt.createFailure(error));
        }
        // A captured failure becomes false, so callers get the same false for a refused delete and
        // a failed one.
        if (ResultCalls.isFailure(result)) {
            result = false;
        }
        return ((Boolean) result).booleanValue();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BackupDumpLoader)) {
            return false;
        }
        BackupDumpLoader backupDumpLoader = (BackupDumpLoader) other;
        if (!Intrinsics.areEqual(this.backupDirectory, backupDumpLoader.backupDirectory)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.namespaceNameMap, backupDumpLoader.namespaceNameMap)) {
            return false;
        }
        if (Intrinsics.areEqual(this.contentResolver, backupDumpLoader.contentResolver)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // namespaceNameMap may be null and then contributes 0.
        int hashCode = this.backupDirectory.hashCode() * 31;
        Map map = this.namespaceNameMap;
        return ((hashCode + (map == null ? 0 : map.hashCode())) * 31) + this.contentResolver.hashCode();
    }

    @Override
    public String toString() {
        return "BackupDumpLoader(backupDirectory=" + this.backupDirectory + ", namespaceNameMap=" + this.namespaceNameMap + ", contentResolver=" + this.contentResolver + ")";
    }

    // Maps the version part of a file name (letters followed by digit groups) to its namespace name.
    private String resolveNamespaceName(String fileName) {
        Map map = this.namespaceNameMap;
        String result = "";
        if (map != null && !map.isEmpty()) {
            // Letters followed by at least two digit groups joined by underscores, ignoring case:
            // in "backup_Db2_10_3.zip" it finds "Db2_10_3"; with no match the empty string is
            // looked up.
            MatchResult match = new Regex("[A-Za-z]+(\\d+(_\\d+)+)", SetsKt.setOf(RegexOption.IGNORE_CASE)).find(fileName, 0);
            if (match == null || (fileName = match.getValue()) == null) {
                fileName = result;
            }
            Map backups = this.namespaceNameMap;
            // The lookup map is rebuilt on every call; keys that coincide after removeSuffix
            // collapse, and the later one in iteration order wins.
            LinkedHashMap out = new LinkedHashMap(MapsKt.mapCapacity(backups.size()));
            Iterator<?> iterator = backups.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry element = (Map.Entry) iterator.next();
                // A key "Db2_10_3%" is stored as "Db2_10_3", so the matched part finds its name
                // with or without the trailing %.
                out.put(kotlin.text.StringsKt.removeSuffix((String) element.getKey(), "%"), element.getValue());
            }
            // Exact, case-sensitive lookup; an unknown part or a null value leaves the type empty.
            String name = (String) out.get(fileName);
            if (name != null) {
                result = name;
            }
            return result;
        }
        return result;
    }
}
