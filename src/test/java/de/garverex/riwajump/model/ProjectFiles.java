/*
 * Test fixtures for project files. jmp copies an XML resource into a zip as its only entry,
 * "task.xml". document and read open that zip again and parse its first entry, either as a JDOM
 * document or into the TaskModel through the app's task XStream. roadStyles picks the first style
 * collection of the first layer, and the tests call it right after read.
 */
package de.garverex.riwajump.model;

import com.thoughtworks.xstream.XStream;

import de.garverex.riwajump.model.io.XStreamUtil;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;

import xml.ProjectXml;

/** Test fixtures: project XMLs under /projects zipped into .jmp files, and the model read back. */
public final class ProjectFiles {

    private ProjectFiles() {
    }

    /** Zips /projects/{resource} into dir/name as the single entry "task.xml". */
    public static File jmp(File dir, String resource, String name) throws IOException {
        File file = new File(dir, name);
        // The resource is read from the test classpath under /projects, and both streams close
        // together when the block ends.
        try (InputStream in = ProjectFiles.class.getResourceAsStream("/projects/" + resource);
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("task.xml"));
            // Closing the ZipOutputStream at the end of the try block finishes the entry and
            // writes the zip directory, so the file is complete before it is returned.
            IOUtils.copy(in, zip);
        }
        return file;
    }

    /** The first entry of a .jmp as a JDOM document. */
    public static Document document(File jmp) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jmp))) {
            // Only the first entry is read, whatever its name; for files made by jmp that is
            // "task.xml".
            zip.getNextEntry();
            return ProjectXml.parse(new InputStreamReader(zip, StandardCharsets.UTF_8));
        }
    }

    /** Reads the first entry of a .jmp with the app's task XStream, as the model loader does. */
    public static TaskModel read(File jmp) throws IOException {
        XStream xstream = XStreamUtil.getTaskXStream();
        // XStream refuses to build types that have not been allowed, so the model and JTS geometry
        // packages are opened before parsing.
        xstream.allowTypesByWildcard(new String[]{"de.garverex.riwajump.model.**", "org.locationtech.jts.**"});
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jmp))) {
            zip.getNextEntry();
            return (TaskModel) xstream.fromXML(zip);
        }
    }

    /** The style collection of the fixtures' only layer, "roads". */
    public static SimpleStyleCollectionModel roadStyles(TaskModel task) {
        // The casts expect a LayerModel as the first layerable of the root category and at least
        // one style collection in it.
        LayerModel roads = (LayerModel) task.getLayerManager().getRootcat().getLayerables().get(0);
        return roads.getLstStyleCollections().get(0);
    }
}
