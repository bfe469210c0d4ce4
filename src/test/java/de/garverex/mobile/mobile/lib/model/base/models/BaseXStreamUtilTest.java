/*
 * Checks that BaseXStreamUtil's registrations let a plain XStream read export and import XML into
 * the model classes. Each test registers one side, export or import, on a fresh XStream, parses a
 * small XML string, and checks the values the getters return.
 */
package de.garverex.mobile.mobile.lib.model.base.models;

import static org.junit.Assert.assertEquals;

import com.thoughtworks.xstream.XStream;

import de.garverex.mobile.mobile.lib.model.base.models.exp.Export;
import de.garverex.mobile.mobile.lib.model.base.models.exp.ExportEntity;
import de.garverex.mobile.mobile.lib.model.base.models.imp.UserDefinedElement;

import java.util.Map;

import org.junit.Test;

/** Export definitions name the parent tables of an entity in a parentTables list. */
public class BaseXStreamUtilTest {

    @Test
    public void exportEntityReadsItsParentTables() {
        // A fresh XStream per test keeps each test limited to the classes its own register call
        // sets up.
        XStream xstream = new XStream();
        BaseXStreamUtil.registerExportClasses(xstream);

        Export export = (Export) xstream.fromXML("<export><version>3</version><entities><exportEntity>"
                + "<name>trees</name><table>trees</table><parentTables>"
                + "<parentTable><name>areas</name><fk>area_id</fk></parentTable>"
                + "</parentTables></exportEntity></entities></export>");

        ExportEntity trees = export.getEntities().get(0);
        // The single parentTable with name areas and fk area_id becomes the one map entry areas ->
        // area_id.
        assertEquals(Map.of("areas", "area_id"), trees.getExtendedParentTables());
    }

    @Test
    public void importReadsCheckboxAndTextLimitsUnderTheirNames() {
        XStream xstream = new XStream();
        BaseXStreamUtil.registerImportClasses(xstream);

        // The XML uses snake_case element names, and the getters expose them in camelCase as
        // maxChkFields and maxTextFields.
        UserDefinedElement limits = (UserDefinedElement) xstream.fromXML("<user_defined_element>"
                + "<max_chk_fields>2</max_chk_fields><max_text_fields>5</max_text_fields></user_defined_element>");

        // The getters return boxed Integers, so the expected values are boxed too.
        assertEquals(Integer.valueOf(2), limits.getMaxChkFields());
        assertEquals(Integer.valueOf(5), limits.getMaxTextFields());
    }
}
