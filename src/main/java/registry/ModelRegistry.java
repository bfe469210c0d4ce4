/*
 * Walks the working directory tree and parses each file with the given suffix as XML. It runs
 * every converter whose check says the document needs it, and writes the document back only when
 * at least one did. updateFiles starts at user.dir, updateDirectory recurses into subdirectories
 * depth first, and updateFile handles a single file. Parse and I/O errors are logged per file, and
 * the walk goes on with the next file.
 */
package registry;

import org.jdom2.Document;
import org.jdom2.JDOMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import de.garverex.mobile.mobile.lib.model.base.VersionConverter;
import logging.Logger;
import xml.ProjectXml;

/**
 * Brings the model files below the working directory up to date with a chain of converters.
 */
public final class ModelRegistry {

    private ModelRegistry() {
    }

    /**
     * Converts every file ending in "." + extension below user.dir. Each converter that reports
     * that the document needs it is applied in array order; only changed files are written back.
     */
    public static void updateFiles(String extension, VersionConverter[] converters) {
        updateDirectory(new File(System.getProperty("user.dir")), "." + extension, converters);
    }

    private static void updateDirectory(File dir, String suffix, VersionConverter[] converters) {
        // listFiles returns null when the path cannot be listed or an I/O error occurs, and that
        // branch then ends without a log entry.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                updateDirectory(file, suffix, converters);
            } else if (file.getName().endsWith(suffix)) {
                updateFile(file, converters);
            }
        }
    }

    private static void updateFile(File file, VersionConverter[] converters) {
        try {
            Document document;
            // The reader is closed here, before the write below reopens the same file for output.
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                document = ProjectXml.parse(reader);
            }
            boolean changed = false;
            for (VersionConverter converter : converters) {
                // Each check sees the document as earlier converters left it, so converters for
                // successive versions can all apply in one pass.
                if (converter.needsConversion(document)) {
                    converter.convert(document);
                    changed = true;
                }
            }
            if (changed) {
                // FileOutputStream truncates the file, so the written document fully replaces the
                // old contents.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    ProjectXml.write(document, writer);
                }
                Logger.info(file + " converted");
            }
        } catch (IOException | JDOMException e) {
            Logger.error("conversion of " + file + " failed: " + e.getMessage());
        }
    }
}
