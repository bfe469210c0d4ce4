/*
 * Runs the command-line upgrade of import definitions on a file that is still at version 1000 and
 * checks the rewritten file. The test writes the fixture into a temporary folder, points the
 * user.dir property at that folder, calls ImportUpdater.main and parses the file back with the
 * import classes registered. The @After method restores user.dir, because the property is global
 * to the JVM and later tests depend on it.
 */
package de.garverex.mobile.mobile.lib.model.base.converters.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.thoughtworks.xstream.XStream;

import de.garverex.mobile.mobile.lib.model.base.models.BaseXStreamUtil;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Column;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Import;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Table;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The upgrade tool rewrites old import definitions below the working directory into the current format. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImportUpdaterTest {

    /**
     * The definition has two imports: "trees" with a key column and one Double attribute, and the
     * list "species" with no attributes of its own. The shared list_atts carry a single Integer
     * attribute.
     */
    private static final String V1000 = "<exchange><version>1000</version><modulekey>7</modulekey>"
            + "<import_all>true</import_all><is_udf_enabled>false</is_udf_enabled>"
            + "<list_atts><attribute><name>list_id</name><type>java.lang.Integer</type></attribute></list_atts>"
            + "<imports>"
            + "<import><dtname>trees</dtname><dtid>id</dtid><is_list>false</is_list><reload>true</reload>"
            + "<atts><attribute><name>height</name><type>java.lang.Double</type></attribute></atts></import>"
            + "<import><dtname>species</dtname><is_list>true</is_list><atts/></import>"
            + "</imports></exchange>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String userDir = System.getProperty("user.dir");

    @After
    public void restoreUserDir() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    public void upgradesMimpFile() throws Exception {
        // The file sits in a subfolder, so the tool has to search below the working directory and
        // not only inside it.
        File file = new File(tmp.newFolder("module"), "module.mimp");
        Files.write(file.toPath(), V1000.getBytes(StandardCharsets.UTF_8));
        System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());

        // The tool takes no arguments and finds its files from user.dir, which is why the property
        // is changed just before this call.
        ImportUpdater.main(new String[0]);

        String upgraded = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file text is the message of the assertion, so a failure prints the whole upgraded
        // file.
        assertTrue(upgraded, upgraded.contains("<version>2001</version>"));
        XStream xstream = new XStream();
        BaseXStreamUtil.registerImportClasses(xstream);
        Import imp = (Import) xstream.fromXML(upgraded);
        assertEquals(2, imp.getTables().size());
        Table trees = imp.getTables().get(0);
        assertEquals("trees", trees.getName());
        // The old dtid element becomes the table's primary-key column.
        assertEquals("id", trees.getPkColumn());
        assertEquals(Double.class, trees.getColumns()[0].getDataType());
        // The list table has no atts of its own, so its columns come from list_atts: list_id as an
        // Integer.
        Column[] listColumns = imp.getTables().get(1).getColumns();
        assertEquals("list_id", listColumns[0].getName());
        assertEquals(Integer.class, listColumns[0].getDataType());
    }
}
