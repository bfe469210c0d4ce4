/*
 * Upgrades zipped project files in place. convertDirectory walks a folder tree and passes each
 * file to convertTask. convertTask reads the archive as XML, runs the version converters up to the
 * requested number, and rewrites the file only when one of them changed the document, then puts
 * back the old modification time. When reconvert is set, the task is afterwards loaded through
 * ModelLoader and saved again with FileNames.saveModel. Any failure along this path is logged and
 * rethrown as an IOException naming the file.
 */
package app.util;

import android.content.Context;

import org.jdom2.Document;
import org.jdom2.JDOMException;

import logging.Logger;

import xml.ProjectXml;

import de.garverex.riwajump.model.version.AbstractVersionConverter;
import de.garverex.riwajump.model.version.VersionConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ProjectConverter {

    public static void convertDirectory(Context context, File dir, String versionString, int versionNumber) throws IOException {
        // The filter keeps subdirectories so the recursion below can descend into them; other
        // files pass only with a name ending in jmp.
        File[] files = dir.listFiles(new JmpFileFilter());
        for (File file : files) {
            if (file.isDirectory()) {
                convertDirectory(context, file, versionString, versionNumber);
            } else {
                convertFile(context, file, versionString, versionNumber);
            }
        }
    }

    private static class JmpFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // accept subdirectories and task files ending in "jmp"
            return (file.isDirectory() || StringUtils.endsWithIgnoreCase(file.getName(), "jmp"));
        }
    }

    /**
     * Returns true when at least one converter changed the document, and only then stamps the
     * version fields, so an unchanged document keeps its old stamp. The loop stops at the first
     * converter whose target number is above versionNumber, and no converter after it is tried
     * even if it would apply.
     */
    private static boolean applyConverters(Document document, String versionString, int versionNumber) {
        boolean needsConverting = false;
        for (VersionConverter converter : VersionConverter.CONVERTERS) {
            if (converter.newVersionNumber() > versionNumber) {
                break;
            }
            if (converter.needsConversion(document)) {
                converter.convert(document);
                needsConverting = true;
            }
        }
        if (needsConverting) {
            stampVersion(document, versionString, versionNumber);
        }
        return needsConverting;
    }

    public static void convertFile(Context context, File oldFile, String versionString, int versionNumber) throws IOException {
        convertTask(context, oldFile, versionString, versionNumber, true);
    }

    /**
     * The modification time is read before anything is written so it can be restored after
     * writeProject. Checked and unchecked exceptions alike, including ones from loading and saving
     * the model, end in the catch below.
     */
    public static void convertTask(Context context, File oldFile, String versionString, int versionNumber, boolean reconvert) throws IOException {
        try {
            long time = oldFile.lastModified();
            Document doc = readProject(oldFile);

            if (applyConverters(doc, versionString, versionNumber)) {
                writeProject(oldFile, doc);
                oldFile.setLastModified(time);
            }
            Logger.debug(String.format("Task %s converted.<br>", oldFile));
            if (reconvert) {

                // load the task and save it as a model
                ModelLoader modelLoader = new ModelLoader();
                FileNames.saveModel(
                        context,
                        oldFile.getParentFile(),
                        oldFile.getName(),
                        modelLoader.deserializeTask(context, oldFile.getParentFile(), oldFile.getName(), false)
                );
            }
        } catch (Exception e) {
            final String errorMessage = String.format("Task conversion failed for: %s", oldFile);
            Logger.error(errorMessage);
            throw new IOException(errorMessage, e);
        }
    }

    /**
     * Only the first entry of the archive is read, whatever its name, and the stream is closed
     * even when parsing throws.
     */
    public static Document readProject(File file) throws JDOMException, IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
        try {
            zis.getNextEntry();
            Document doc = ProjectXml.parse(new InputStreamReader(zis, StandardCharsets.UTF_8));
            return doc;
        } finally {
            IOUtils.closeQuietly(zis);
        }
    }

    /**
     * Writes the given version string and the running JVM's java.version into the root's version
     * and javaversion children, then sets the numeric version through AbstractVersionConverter.
     */
    private static void stampVersion(Document doc, String versionString, int number) {
        String javaver = System.getProperty("java.version");
        doc.getRootElement().getChild("version").setText(versionString);
        doc.getRootElement().getChild("javaversion").setText(javaver);
        AbstractVersionConverter.setProjectVersion(doc, number);
    }

    private static void writeProject(File file, Document document) throws IOException {
        // Opening the output stream truncates the original file, so the archive is replaced by a
        // single project.xml entry holding the document.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        try {
            ZipEntry nextEntry = new ZipEntry("project.xml");
            zos.putNextEntry(nextEntry);
            ProjectXml.write(document, new BufferedWriter(new OutputStreamWriter(zos, StandardCharsets.UTF_8)));
            zos.close();
        } finally {
            // Closing the zip stream above finishes the archive and reports any error; closeQuietly
            // only releases the stream when writing failed earlier.
            IOUtils.closeQuietly(zos);
        }
    }
}
