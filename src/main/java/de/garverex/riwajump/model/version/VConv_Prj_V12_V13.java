/*
 * Upgrades a JUMP project XML tree from version 12 to 13, and can rewrite it back, by walking the
 * element tree with JDOM and editing the document in place. On the way up, each themingStyle's two
 * parallel maps (value to style and value to label) are merged into one themes list of theme
 * elements, each holding a key, a label and a style. The range layout is used when useRange is
 * true and the single-value layout otherwise. Text, txt and tooltip styles have their intInsert
 * children replaced by align children. The way down rebuilds both maps from the themes list,
 * strips children the older format lacks and turns align values back into intInsert values.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Namespace;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Content;

import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Version converter for JUMP projects.
 */
public class VConv_Prj_V12_V13 extends AbstractVersionConverter
{
    /**
     * Alignment codes 1 to 9, laid out row by row from top to bottom; the fallback 7 that
     * unconvertElement writes equals LEFT_BOTTOM.
     */
    public static final int LEFT_TOP = 1;
    public static final int CENTER_TOP = 2;
    public static final int RIGHT_TOP = 3;
    public static final int LEFT_CENTER = 4;
    public static final int CENTER_CENTER = 5;
    public static final int RIGHT_CENTER = 6;
    public static final int LEFT_BOTTOM = 7;
    public static final int CENTER_BOTTOM = 8;
    public static final int RIGHT_BOTTOM = 9;

    private static final Logger LOG = LoggerFactory.getLogger(VConv_Prj_V12_V13.class);


    /**
     * Converts this version to the project XML structure from the old version.
     */
    private void convertElement(Element element)
    {
        // A rasterLayer attribute in the element's own namespace is dropped from every element
        // visited, whatever the element's name.
        element.removeAttribute("rasterLayer", element.getNamespace());

        if (element.getName().equals("themingStyle"))
        {
            Namespace ns = element.getNamespace();

            // getChildText returns null when there is no useRange child, and parseBoolean(null) is
            // false, so such styles take the single-value path.
            boolean useRange = Boolean.parseBoolean(element.getChildText("useRange",element.getNamespace()));

            Element attributeValueToBasicStyleMap = element.getChild("attributeValueToBasicStyleMap", element.getNamespace());
            Element attributeValueToLabelMap      = element.getChild("attributeValueToLabelMap", element.getNamespace());

            Element themes = null;


            // The builders read from the old maps and detach their style (and, for ranges, key and
            // label) elements, so they must run while the maps are still in place.
            if (useRange)
                themes = getThemes4Range(attributeValueToBasicStyleMap, attributeValueToLabelMap);
            else
                themes = getThemes4SingleValue(attributeValueToBasicStyleMap, attributeValueToLabelMap);


            // Once the moved entries have been taken out, both old maps are dropped and the new
            // themes element is appended as the last child.
            element.removeChild("attributeValueToBasicStyleMap", ns);
            element.removeChild("attributeValueToLabelMap", ns);
            element.addContent(themes);
        }


        if (element.getName().equals("textStyle") || element.getName().equals("txtStyle")  || element.getName().equals("tooltipStyle"))
        {
            // All three intInsert children must exist, since getText is called on each. Their text
            // is copied verbatim, so the integer codes keep their meaning under the align names.
            Element intInsertPoint = element.getChild("intInsertPoint", element.getNamespace());
            Element intInsertLine  = element.getChild("intInsertLine",  element.getNamespace());
            Element intInsertArea  = element.getChild("intInsertArea",  element.getNamespace());

            Element alignPoint = new Element("alignPoint", element.getNamespace());
            Element alignLine  = new Element("alignLine", element.getNamespace());
            Element alignArea  = new Element("alignArea", element.getNamespace());

            alignPoint.setText(intInsertPoint.getText());
            alignLine.setText(intInsertLine.getText());
            alignArea.setText(intInsertArea.getText());

            element.removeChild("intInsertPoint", element.getNamespace());
            element.removeChild("intInsertLine",  element.getNamespace());
            element.removeChild("intInsertArea",  element.getNamespace());

            // The align elements go to the end of the child list, after any siblings that followed
            // the removed intInsert elements.
            element.addContent(alignPoint);
            element.addContent(alignLine);
            element.addContent(alignArea);
        }


        // Recursion runs after this element's own rewrite, so the children visited already have
        // the new layout, including the theme elements just built.
        List<Element> children = element.getChildren();

        for (Element child : children)
        {
            convertElement(child);
        }
    }


    /**
     * Rewrites a serialized range in place as a theme key: it is renamed key with class range, and
     * a max or min whose class names the positive or negative infinity type gets a short alias
     * instead. Both bounds and their class attributes, looked up in the range's namespace, must
     * exist. The positive test runs first, and a bound it rewrites no longer matches the negative
     * test, so each bound is renamed at most once. Finite bounds keep their class.
     */
    private void convertRange(Element range)
    {
        Namespace ns = range.getNamespace();

        range.setName("key");
        range.setAttribute("class", "range");

        Element max = range.getChild("max",ns);
        Element min = range.getChild("min",ns);

        if (max.getAttribute("class", ns).getValue().equals("com.vividsolutions.jump.util.Range$PositiveInfinity"))
        {
            max.removeAttribute("class", ns);
            max.setAttribute("class", "rangePositiveInfinity");
        }
        if (min.getAttribute("class", ns).getValue().equals("com.vividsolutions.jump.util.Range$PositiveInfinity"))
        {
            min.removeAttribute("class", ns);
            min.setAttribute("class", "rangePositiveInfinity");
        }

        if (max.getAttribute("class", ns).getValue().equals("com.vividsolutions.jump.util.Range$NegativeInfinity"))
        {
            max.removeAttribute("class", ns);
            max.setAttribute("class", "rangeNegativeInfinity");
        }
        if (min.getAttribute("class", ns).getValue().equals("com.vividsolutions.jump.util.Range$NegativeInfinity"))
        {
            min.removeAttribute("class", ns);
            min.setAttribute("class", "rangeNegativeInfinity");
        }
    }

    /**
     * Builds range themes from the tree-map children of both maps, which alternate key and value.
     * Index i holds a range and i+1 its style, and the label map uses the same positions, so its
     * entry i+1 is taken as the label. For example, six style children give passes for i = 2 and i
     * = 4, which makes two themes. The loop bound comes from the style map alone, so the label map
     * needs at least as many children.
     */
    private Element getThemes4Range(Element attributeValueToBasicStyleMap, Element attributeValueToLabelMap)
    {
        Namespace ns = attributeValueToBasicStyleMap.getNamespace();

        Element themes = new Element("themes", ns);

        Element TreeMap_attributeValueToBasicStyle = attributeValueToBasicStyleMap.getChild("tree-map", ns);
        Element TreeMap_attributeValueToLabel      = attributeValueToLabelMap.getChild("tree-map", ns);


        List<Element> children_attributeValueToBasicStyle = TreeMap_attributeValueToBasicStyle.getChildren();
        List<Element> children_attributeValueToLabel      = TreeMap_attributeValueToLabel.getChildren();


        int cLen = children_attributeValueToBasicStyle.size();


        // The copies are needed because each removeContent below detaches a child from the live
        // JDOM child list, which would shift the indices the loop relies on.
        List<Element> copy_children_attributeValueToBasicStyle = new ArrayList(children_attributeValueToBasicStyle);
        List<Element> copy_children_attributeValueToLabel      = new ArrayList(children_attributeValueToLabel);

        //The first and second children represent a default theme element - we skip this.
        for (int i=2; i<cLen; i = i+2)
        {
            Element theme = new Element("theme", ns);

            Element range = copy_children_attributeValueToBasicStyle.get(i);

            convertRange(range);

            // Each element is detached before it is added to the theme, because JDOM refuses
            // content that still has a parent.
            range.getParent().removeContent(range);
            theme.addContent(range);

            Element basicStyle = copy_children_attributeValueToBasicStyle.get(i+1);
            basicStyle.setName("style");
            basicStyle.getParent().removeContent(basicStyle);
            theme.addContent(basicStyle);


            // The label value element is moved as it is and only renamed, so its content stays
            // intact.
            Element label  = copy_children_attributeValueToLabel.get(i+1);
            label.setName("label");
            label.getParent().removeContent(label);
            theme.addContent(label);

            themes.addContent(theme);
        }

        return themes;
    }

    /**
     * Builds single-value themes. Each entry of the style map yields one theme with a string key,
     * a label and the moved basicStyle. Labels are found by a linear search over the label map's
     * entries: the first child's text is compared with the key, and the second child's text is
     * taken. For example, a style entry with string A and a label entry (A, North) give the theme
     * key A with the label North.
     */
    private Element getThemes4SingleValue(Element attributeValueToBasicStyleMap, Element attributeValueToLabelMap)
    {
        Namespace ns = attributeValueToBasicStyleMap.getNamespace();

        Element themes = new Element("themes", ns);

        // Only entry children in the map's namespace are read, so any other children of the maps
        // are ignored.
        List<Element> children_attributeValueToBasicStyle = attributeValueToBasicStyleMap.getChildren("entry", ns);
        List<Element> children_attributeValueToLabel      = attributeValueToLabelMap.getChildren("entry", ns);


        for (Element child : children_attributeValueToBasicStyle)
        {
            Element theme = new Element("theme", ns);

            Element key  = new Element("key", ns);
            // The key is always typed as a string and takes the text of the entry's string child.
            key.setAttribute("class", "string");

            String value = child.getChildText("string", ns);
            key.setText(value);

            theme.addContent(key);


            Element label  = new Element("label", ns);
            boolean labelWritten = false;
            for (Element child1 : children_attributeValueToLabel)
            {
                // The first matching label entry wins, and any later entries with the same key are
                // ignored.
                String labelValue = child1.getChildren().get(0).getText();
                if (value.equals(labelValue))
                {
                    label.setText(child1.getChildren().get(1).getText());
                    labelWritten = true;
                    break;
                }
            }
            // A key without a label entry still yields a theme; the miss is logged as an error and
            // the key text itself becomes the label.
            if (labelWritten == false)
            {
                LOG.error("Error converting colorThemingStyle: No label found for key: "+value);
                label.setText(value);
            }
            theme.addContent(label);


            // The basicStyle is moved, not copied, so the old style map loses it before
            // convertElement removes that map.
            Element basicStyle = child.getChild("basicStyle", ns); //gibt Original-Elemente mit Definition, das jext verwenden wir als Child
            basicStyle.setName("style");
            basicStyle.getParent().removeContent(basicStyle);
            theme.addContent(basicStyle);

            themes.addContent(theme);
        }

        return themes;
    }




    /**
     * Reverses convertElement's layout and strips children the older format lacks. The rasterLayer
     * attribute goes from every element visited. wmsStyle and fmd elements only lose their newer
     * child and return at once, so their descendants are not visited. All other elements pass
     * through the themingStyle, basicStyle-family and text-style rewrites and then recurse into
     * their children.
     */
    @SuppressWarnings("unchecked")
    private void unconvertElement(Element element)
    {
        element.removeAttribute("rasterLayer", element.getNamespace());
        
        if (element.getName().equals("wmsStyle"))
        {
            element.removeChild("hideWmsLayers", element.getNamespace());
            return;
        }

        if (element.getName().equals("fmd"))
        {
            element.removeChild("order_att", element.getNamespace());
            return;
        }
        
        if (element.getName().equals("themingStyle"))
        {
            Namespace ns = element.getNamespace();

            boolean useRange = Boolean.parseBoolean(element.getChildText("useRange",element.getNamespace()));

            Element themes = element.getChild("themes", ns);

            // The theme children are copied before themes is detached, so the loops below can move
            // their key, style and label elements out freely.
            List  <Element> children = new ArrayList(themes.getChildren());
            element.removeContent(themes);


            Element attributeValueToBasicStyleMap = new Element("attributeValueToBasicStyleMap", ns);
            Element attributeValueToLabelMap      = new Element("attributeValueToLabelMap", ns);


            // The range branch writes the serialized RangeTreeMap layout: a tree-map with a
            // default comparator and a count, followed by alternating key and value elements. The
            // other branch writes plain entry pairs.
            if (useRange)
            {
                attributeValueToBasicStyleMap.setAttribute("class", "com.vividsolutions.jump.util.Range$RangeTreeMap", ns);
                attributeValueToBasicStyleMap.setAttribute("serialization", "custom", ns);

                attributeValueToLabelMap.setAttribute("class", "com.vividsolutions.jump.util.Range$RangeTreeMap", ns);
                attributeValueToLabelMap.setAttribute("serialization", "custom", ns);

                attributeValueToBasicStyleMap.addContent(new Element("unserializable-parents", ns));
                attributeValueToLabelMap.addContent(     new Element("unserializable-parents", ns));


                Element TreeMap = new Element("tree-map", ns);
                attributeValueToBasicStyleMap.addContent(TreeMap);

                Element defaultX = new Element("default", ns);
                TreeMap.addContent(defaultX);

                Element comparator = new Element("comparator", ns);
                comparator.setAttribute("class", "com.vividsolutions.jump.util.Range$2");
                defaultX.addContent(comparator);

                Element intX = new Element("int", ns);
                // Both count elements hold the number of themes, which matches the pairs that
                // follow; with three themes, each tree-map gets int 3 and six further children.
                intX.setText(""+children.size());
                TreeMap.addContent(intX);




                Element TreeMap_Label = new Element("tree-map", ns);
                attributeValueToLabelMap.addContent(TreeMap_Label);

                Element defaultX_Label = new Element("default", ns);
                TreeMap_Label.addContent(defaultX_Label);

                Element comparator_Label = new Element("comparator", ns);
                comparator_Label.setAttribute("class", "com.vividsolutions.jump.util.Range$2");
                defaultX_Label.addContent(comparator_Label);


                Element intX_Label = new Element("int", ns);
                intX_Label.setText(""+children.size());
                TreeMap_Label.addContent(intX_Label);




                for (Element child : children)
                {
                    Element key = child.getChild("key", ns);
                    unconvertRange(key);

                    key.getParent().removeContent(key);
                    TreeMap.addContent(key);

                    Element style = child.getChild("style", ns);
                    style.setName("basicStyle");
                    style.getParent().removeContent(style);
                    TreeMap.addContent(style);



                    //Label
                    List<Content> content = key.cloneContent();
                    // The label map needs its own copy of the range. The key's content, already
                    // rewritten by unconvertRange, is cloned into a fresh Range element, because
                    // the key itself now belongs to the style map.
                    Element range = new Element("com.vividsolutions.jump.util.Range", ns);
                    range.setContent(content);
                    TreeMap_Label.addContent(range);


                    Element label = child.getChild("label", ns);
                    label.setName("string");
                    label.getParent().removeContent(label);
                    TreeMap_Label.addContent(label);
                }




            }
            else
            {
                // Each theme becomes one style entry (key string and basicStyle) and one label
                // entry (key string and label string), and both entries take the key from the same
                // theme.
                attributeValueToBasicStyleMap.setAttribute("class", "tree-map", ns);
                attributeValueToLabelMap.setAttribute("class", "tree-map", ns);

                attributeValueToBasicStyleMap.addContent(new Element("no-comparator", ns));
                attributeValueToLabelMap.addContent(     new Element("no-comparator", ns));


                for (Element child : children)
                {
                    Element entry = new Element("entry", ns);
                    attributeValueToBasicStyleMap.addContent(entry);

                        Element key = new Element("string", ns);
                        key.setText(child.getChildText("key", ns));
                        entry.addContent(key);

                        Element style = child.getChild("style", ns);
                        style.setName("basicStyle");
                        style.getParent().removeContent(style);
                        entry.addContent(style);


                    //Label
                    Element entry_Label = new Element("entry", ns);
                    attributeValueToLabelMap.addContent(entry_Label);

                        Element key_Label = new Element("string", ns);
                        key_Label.setText(child.getChildText("key", ns));
                        entry_Label.addContent(key_Label);

                        Element value_Label = new Element("string", ns);
                        value_Label.setText(child.getChildText("label", ns));
                        entry_Label.addContent(value_Label);
                }
            }


            element.addContent(attributeValueToBasicStyleMap);
            element.addContent(attributeValueToLabelMap);
        }


        //"Neue" Elemente entfernen
        if (element.getName().equals("basicStyle") || element.getName().equals("defaultStyle") || element.getName().equals("redlineBasicStyle"))
        {
            // Only the first selectPolygonAsLine child is removed, because removeChild stops after
            // one match.
            element.removeChild("selectPolygonAsLine",element.getNamespace());
        }


        if (element.getName().equals("textStyle") || element.getName().equals("txtStyle")  || element.getName().equals("tooltipStyle"))
        {
            Element alignPoint = element.getChild("alignPoint", element.getNamespace());
            Element alignLine  = element.getChild("alignLine",  element.getNamespace());
            Element alignArea  = element.getChild("alignArea",  element.getNamespace());

            Element intInsertPoint = new Element("intInsertPoint", element.getNamespace());
            Element intInsertLine  = new Element("intInsertLine",  element.getNamespace());
            Element intInsertArea  = new Element("intInsertArea",  element.getNamespace());

            // put values

            if (StringUtils.isNumeric(alignPoint.getText()))
                intInsertPoint.setText(""+Integer.parseInt(alignPoint.getText()));
            else
                intInsertPoint.setText("7");

            // The same rule applies to each align value. Only text made of digits is parsed and
            // written back, which also drops leading zeros (05 becomes 5). Anything else, such as
            // -1 or 2.5, falls back to 7.
            if (StringUtils.isNumeric(alignLine.getText()))
                intInsertLine.setText(""+Integer.parseInt(alignLine.getText()));
            else
                intInsertLine.setText("7");

            if (StringUtils.isNumeric(alignArea.getText()))
                intInsertArea.setText(""+Integer.parseInt(alignArea.getText()));
            else
                intInsertArea.setText("7");

            // The align children are replaced by intInsert children appended at the end, mirroring
            // convertElement.
            element.removeChild("alignPoint", element.getNamespace());
            element.removeChild("alignLine",  element.getNamespace());
            element.removeChild("alignArea",  element.getNamespace());

            element.addContent(intInsertPoint);
            element.addContent(intInsertLine);
            element.addContent(intInsertArea);
        }



        // Children are visited after this element's rewrite, so the rebuilt maps are walked as
        // well.
        List<Element> children = element.getChildren();

        for (Element child : children)
        {
            unconvertElement(child);
        }
    }


    /**
     * Inverse of convertRange. It renames the key back to the serialized Range element name,
     * removes its class attribute in the key's namespace and maps the short infinity aliases on
     * max and min back to the full class names. Both bounds and their class attributes must exist.
     */
    private void unconvertRange(Element key)
    {
        Namespace ns = key.getNamespace();

        key.setName("com.vividsolutions.jump.util.Range");
        key.removeAttribute("class", ns);


        Element max = key.getChild("max",ns);
        Element min = key.getChild("min",ns);

        if (max.getAttribute("class", ns).getValue().equals("rangePositiveInfinity"))
        {
            max.removeAttribute("class", ns);
            max.setAttribute("class", "com.vividsolutions.jump.util.Range$PositiveInfinity");
        }
        if (min.getAttribute("class", ns).getValue().equals("rangePositiveInfinity"))
        {
            min.removeAttribute("class", ns);
            min.setAttribute("class", "com.vividsolutions.jump.util.Range$PositiveInfinity");
        }

        if (max.getAttribute("class", ns).getValue().equals("rangeNegativeInfinity"))
        {
            max.removeAttribute("class", ns);
            max.setAttribute("class", "com.vividsolutions.jump.util.Range$NegativeInfinity");
        }
        if (min.getAttribute("class", ns).getValue().equals("rangeNegativeInfinity"))
        {
            min.removeAttribute("class", ns);
            min.setAttribute("class", "com.vividsolutions.jump.util.Range$NegativeInfinity");
        }
    }


    @Override
    public void convert(Document doc) {
        // Conversion starts at the root element.
        convertElement(doc.getRootElement());
    }


    @Override
    public boolean needsConversion(Document doc) {
        // True for version 12 and for any lower version read by getProjectVersion.
        return getProjectVersion(doc) < 13;
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }


    @Override
    public void unconvert(Document doc) {
        unconvertElement(doc.getRootElement());
    }

    @Override
    public int oldVersionNumber() {
        return 12;
    }

    @Override
    public int newVersionNumber() {
        return 13;
    }

    @Override
    public String oldVersionName() {
        return "";
    }
}
