package de.garverex.riwajump.model.version;

import b6.Namespace;
import b6.ProjectDocument;
import b6.ProjectElement;
import b6.XmlNode;

import c5.NumberChecks;

import j6.Logger;
import j6.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Version converter for JUMP projects.
 */
public class VConv_Prj_V12_V13 extends AbstractVersionConverter
{
    /**
     * Alignment codes numbered 1 to 9 in reading order across a 3x3 grid, left to right and top to
     * bottom. For example, 7 is LEFT_BOTTOM, which is the value unconvertElement falls back to.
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
    private void convertElement(ProjectElement element)
    {
        // The rasterLayer attribute is dropped from every element, whatever its name.
        element.removeAttribute("rasterLayer", element.getNamespace());

        if (element.getName().equals("themingStyle"))
        {
            Namespace ns = element.getNamespace();

            // A missing or non-"true" useRange value parses as false, so the element is converted
            // as a single-value theming style.
            boolean useRange = Boolean.parseBoolean(element.getAttributeValue("useRange",element.getNamespace()));

            ProjectElement attributeValueToBasicStyleMap = element.getChild("attributeValueToBasicStyleMap", element.getNamespace());
            ProjectElement attributeValueToLabelMap      = element.getChild("attributeValueToLabelMap", element.getNamespace());

            ProjectElement themes = null;


            // Both maps must be present. A missing map makes the helpers throw a
            // NullPointerException.
            if (useRange)
                themes = getThemes4Range(attributeValueToBasicStyleMap, attributeValueToLabelMap);
            else
                themes = getThemes4SingleValue(attributeValueToBasicStyleMap, attributeValueToLabelMap);


            // The old maps are removed only after getThemes* has detached the style and label
            // nodes it reused from them.
            element.removeChild("attributeValueToBasicStyleMap", ns);
            element.removeChild("attributeValueToLabelMap", ns);
            element.addChild(themes);
        }


        // All three insert-point children must exist. A missing one throws a NullPointerException
        // in the setText calls below.
        if (element.getName().equals("textStyle") || element.getName().equals("txtStyle")  || element.getName().equals("tooltipStyle"))
        {
            ProjectElement intInsertPoint = element.getChild("intInsertPoint", element.getNamespace());
            ProjectElement intInsertLine  = element.getChild("intInsertLine",  element.getNamespace());
            ProjectElement intInsertArea  = element.getChild("intInsertArea",  element.getNamespace());

            ProjectElement alignPoint = new ProjectElement("alignPoint", element.getNamespace());
            ProjectElement alignLine  = new ProjectElement("alignLine", element.getNamespace());
            ProjectElement alignArea  = new ProjectElement("alignArea", element.getNamespace());

            // The text is copied unchanged, so the alignX values keep the same number as the old
            // intInsertX values.
            alignPoint.setText(intInsertPoint.getText());
            alignLine.setText(intInsertLine.getText());
            alignArea.setText(intInsertArea.getText());

            element.removeChild("intInsertPoint", element.getNamespace());
            element.removeChild("intInsertLine",  element.getNamespace());
            element.removeChild("intInsertArea",  element.getNamespace());

            element.addChild(alignPoint);
            element.addChild(alignLine);
            element.addChild(alignArea);
        }


        List<ProjectElement> children = element.getChildren();

        for (ProjectElement child : children)
        {
            convertElement(child);
        }
    }


    /**
     * Renames a range element to "key" with class="range". It also replaces the infinity class
     * names of the max and min children with short names.
     */
    private void convertRange(ProjectElement range)
    {
        Namespace ns = range.getNamespace();

        range.setName("key");
        range.setAttribute("class", "range");

        ProjectElement max = range.getChild("max",ns);
        ProjectElement min = range.getChild("min",ns);

        // Both max and min must carry a class attribute in the element's namespace, or getValue
        // throws a NullPointerException. Each bound is checked against both infinity kinds.
        if (max.getAttributeNode("class", ns).getValue().equals("com.vividsolutions.jump.util.Range$PositiveInfinity"))
        {
            max.clearAttribute("class", ns);
            max.setAttribute("class", "rangePositiveInfinity");
        }
        if (min.getAttributeNode("class", ns).getValue().equals("com.vividsolutions.jump.util.Range$PositiveInfinity"))
        {
            min.clearAttribute("class", ns);
            min.setAttribute("class", "rangePositiveInfinity");
        }

        if (max.getAttributeNode("class", ns).getValue().equals("com.vividsolutions.jump.util.Range$NegativeInfinity"))
        {
            max.clearAttribute("class", ns);
            max.setAttribute("class", "rangeNegativeInfinity");
        }
        if (min.getAttributeNode("class", ns).getValue().equals("com.vividsolutions.jump.util.Range$NegativeInfinity"))
        {
            min.clearAttribute("class", ns);
            min.setAttribute("class", "rangeNegativeInfinity");
        }
    }

    /**
     * Builds the themes element from the flat child lists of the two range tree-maps. Children
     * come in pairs of key and value, and the label map is assumed to keep the same order as the
     * style map.
     */
    private ProjectElement getThemes4Range(ProjectElement attributeValueToBasicStyleMap, ProjectElement attributeValueToLabelMap)
    {
        Namespace ns = attributeValueToBasicStyleMap.getNamespace();

        ProjectElement themes = new ProjectElement("themes", ns);

        ProjectElement TreeMap_attributeValueToBasicStyle = attributeValueToBasicStyleMap.getChild("tree-map", ns);
        ProjectElement TreeMap_attributeValueToLabel      = attributeValueToLabelMap.getChild("tree-map", ns);


        List<ProjectElement> children_attributeValueToBasicStyle = TreeMap_attributeValueToBasicStyle.getChildren();
        List<ProjectElement> children_attributeValueToLabel      = TreeMap_attributeValueToLabel.getChildren();


        int cLen = children_attributeValueToBasicStyle.size();


        // The lists are copied because each range, style and label is detached during the loop.
        // Indexing into the live child lists would shift positions.
        List<ProjectElement> copy_children_attributeValueToBasicStyle = new ArrayList(children_attributeValueToBasicStyle);
        List<ProjectElement> copy_children_attributeValueToLabel      = new ArrayList(children_attributeValueToLabel);

        //The first and second children represent a default theme element - we skip this.
        for (int i=2; i<cLen; i = i+2)
        {
            ProjectElement theme = new ProjectElement("theme", ns);

            // Even index means the range key and i+1 means its value. For example, with cLen 6 the
            // pairs (2,3) and (4,5) become two themes.
            ProjectElement range = copy_children_attributeValueToBasicStyle.get(i);

            // convertRange renames this element to "key" before it is moved into the theme.
            convertRange(range);

            range.getParent().detach(range);
            theme.addChild(range);

            ProjectElement basicStyle = copy_children_attributeValueToBasicStyle.get(i+1);
            basicStyle.setName("style");
            basicStyle.getParent().detach(basicStyle);
            theme.addChild(basicStyle);


            // Only the label value at i+1 is taken. The range key at i in the label map is left
            // behind and is dropped together with the map.
            ProjectElement label  = copy_children_attributeValueToLabel.get(i+1);
            label.setName("label");
            label.getParent().detach(label);
            theme.addChild(label);

            themes.addChild(theme);
        }

        return themes;
    }

    /**
     * Builds one theme per "entry" of the style map. The label is found by comparing each label
     * entry's first child text with the entry's string key.
     */
    private ProjectElement getThemes4SingleValue(ProjectElement attributeValueToBasicStyleMap, ProjectElement attributeValueToLabelMap)
    {
        Namespace ns = attributeValueToBasicStyleMap.getNamespace();

        ProjectElement themes = new ProjectElement("themes", ns);

        List<ProjectElement> children_attributeValueToBasicStyle = attributeValueToBasicStyleMap.getChildrenNamed("entry", ns);
        List<ProjectElement> children_attributeValueToLabel      = attributeValueToLabelMap.getChildrenNamed("entry", ns);


        for (ProjectElement child : children_attributeValueToBasicStyle)
        {
            ProjectElement theme = new ProjectElement("theme", ns);

            ProjectElement key  = new ProjectElement("key", ns);
            key.setAttribute("class", "string");

            // If an entry has no "string" child, value is null, and value.equals below throws a
            // NullPointerException.
            String value = child.getChildText("string", ns);
            key.setText(value);

            theme.addChild(key);


            ProjectElement label  = new ProjectElement("label", ns);
            boolean labelWritten = false;
            for (ProjectElement child1 : children_attributeValueToLabel)
            {
                // Each label entry must have at least two children: the key first and the label
                // text second.
                String labelValue = child1.getChildren().get(0).getText();
                if (value.equals(labelValue))
                {
                    label.setText(child1.getChildren().get(1).getText());
                    labelWritten = true;
                    break;
                }
            }
            // When no label entry matches, the error is logged and the key itself is used as the
            // label, so the theme is still written.
            if (labelWritten == false)
            {
                LOG.error("Error converting colorThemingStyle: No label found for key: "+value);
                label.setText(value);
            }
            theme.addChild(label);


            // The existing basicStyle element is moved into the theme rather than copied.
            ProjectElement basicStyle = child.getChild("basicStyle", ns); //gibt Original-Elemente mit Definition, das jext verwenden wir als Child
            basicStyle.setName("style");
            basicStyle.getParent().detach(basicStyle);
            theme.addChild(basicStyle);

            themes.addChild(theme);
        }

        return themes;
    }




    @SuppressWarnings("unchecked")
    private void unconvertElement(ProjectElement element)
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

            boolean useRange = Boolean.parseBoolean(element.getAttributeValue("useRange",element.getNamespace()));

            ProjectElement themes = element.getChild("themes", ns);

            // The children are copied before the themes element is detached, so the loops below
            // can keep detaching key, style and label from them.
            List  <ProjectElement> children = new ArrayList(themes.getChildren());
            element.detach(themes);


            ProjectElement attributeValueToBasicStyleMap = new ProjectElement("attributeValueToBasicStyleMap", ns);
            ProjectElement attributeValueToLabelMap      = new ProjectElement("attributeValueToLabelMap", ns);


            if (useRange)
            {
                // These attributes, the default comparator and the int entry count rebuild the
                // serialized RangeTreeMap form that the old version reads.
                attributeValueToBasicStyleMap.setAttribute("class", "com.vividsolutions.jump.util.Range$RangeTreeMap", ns);
                attributeValueToBasicStyleMap.setAttribute("serialization", "custom", ns);

                attributeValueToLabelMap.setAttribute("class", "com.vividsolutions.jump.util.Range$RangeTreeMap", ns);
                attributeValueToLabelMap.setAttribute("serialization", "custom", ns);

                attributeValueToBasicStyleMap.addChild(new ProjectElement("unserializable-parents", ns));
                attributeValueToLabelMap.addChild(     new ProjectElement("unserializable-parents", ns));


                ProjectElement TreeMap = new ProjectElement("tree-map", ns);
                attributeValueToBasicStyleMap.addChild(TreeMap);

                ProjectElement defaultX = new ProjectElement("default", ns);
                TreeMap.addChild(defaultX);

                ProjectElement comparator = new ProjectElement("comparator", ns);
                comparator.setAttribute("class", "com.vividsolutions.jump.util.Range$2");
                defaultX.addChild(comparator);

                ProjectElement intX = new ProjectElement("int", ns);
                // The count is the number of themes. For example, three themes write "3" and then
                // three key/style pairs.
                intX.setText(""+children.size());
                TreeMap.addChild(intX);




                ProjectElement TreeMap_Label = new ProjectElement("tree-map", ns);
                attributeValueToLabelMap.addChild(TreeMap_Label);

                ProjectElement defaultX_Label = new ProjectElement("default", ns);
                TreeMap_Label.addChild(defaultX_Label);

                ProjectElement comparator_Label = new ProjectElement("comparator", ns);
                comparator_Label.setAttribute("class", "com.vividsolutions.jump.util.Range$2");
                defaultX_Label.addChild(comparator_Label);


                ProjectElement intX_Label = new ProjectElement("int", ns);
                intX_Label.setText(""+children.size());
                TreeMap_Label.addChild(intX_Label);




                for (ProjectElement child : children)
                {
                    // Each theme must have key, style and label children. A missing one throws a
                    // NullPointerException.
                    ProjectElement key = child.getChild("key", ns);
                    unconvertRange(key);

                    key.getParent().detach(key);
                    TreeMap.addChild(key);

                    ProjectElement style = child.getChild("style", ns);
                    style.setName("basicStyle");
                    style.getParent().detach(style);
                    TreeMap.addChild(style);



                    //Label
                    List<XmlNode> content = key.getContent();
                    ProjectElement range = new ProjectElement("com.vividsolutions.jump.util.Range", ns);
                    range.setContent(content);
                    TreeMap_Label.addChild(range);


                    ProjectElement label = child.getChild("label", ns);
                    label.setName("string");
                    label.getParent().detach(label);
                    TreeMap_Label.addChild(label);
                }




            }
            else
            {
                // In the single-value case, each theme becomes one entry per map. The string key
                // is repeated in both maps so the two can be paired up again.
                attributeValueToBasicStyleMap.setAttribute("class", "tree-map", ns);
                attributeValueToLabelMap.setAttribute("class", "tree-map", ns);

                attributeValueToBasicStyleMap.addChild(new ProjectElement("no-comparator", ns));
                attributeValueToLabelMap.addChild(     new ProjectElement("no-comparator", ns));


                for (ProjectElement child : children)
                {
                    ProjectElement entry = new ProjectElement("entry", ns);
                    attributeValueToBasicStyleMap.addChild(entry);

                        ProjectElement key = new ProjectElement("string", ns);
                        key.setText(child.getChildText("key", ns));
                        entry.addChild(key);

                        ProjectElement style = child.getChild("style", ns);
                        style.setName("basicStyle");
                        style.getParent().detach(style);
                        entry.addChild(style);


                    //Label
                    ProjectElement entry_Label = new ProjectElement("entry", ns);
                    attributeValueToLabelMap.addChild(entry_Label);

                        ProjectElement key_Label = new ProjectElement("string", ns);
                        key_Label.setText(child.getChildText("key", ns));
                        entry_Label.addChild(key_Label);

                        ProjectElement value_Label = new ProjectElement("string", ns);
                        value_Label.setText(child.getChildText("label", ns));
                        entry_Label.addChild(value_Label);
                }
            }


            element.addChild(attributeValueToBasicStyleMap);
            element.addChild(attributeValueToLabelMap);
        }


        //"Neue" Elemente entfernen
        if (element.getName().equals("basicStyle") || element.getName().equals("defaultStyle") || element.getName().equals("redlineBasicStyle"))
        {
            element.removeChild("selectPolygonAsLine",element.getNamespace());
        }


        // The three align children must exist. If one is missing, getText on it throws a
        // NullPointerException.
        if (element.getName().equals("textStyle") || element.getName().equals("txtStyle")  || element.getName().equals("tooltipStyle"))
        {
            ProjectElement alignPoint = element.getChild("alignPoint", element.getNamespace());
            ProjectElement alignLine  = element.getChild("alignLine",  element.getNamespace());
            ProjectElement alignArea  = element.getChild("alignArea",  element.getNamespace());

            ProjectElement intInsertPoint = new ProjectElement("intInsertPoint", element.getNamespace());
            ProjectElement intInsertLine  = new ProjectElement("intInsertLine",  element.getNamespace());
            ProjectElement intInsertArea  = new ProjectElement("intInsertArea",  element.getNamespace());

            // put values

            if (NumberChecks.isNumeric(alignPoint.getText()))
                intInsertPoint.setText(""+Integer.parseInt(alignPoint.getText()));
            else
                intInsertPoint.setText("7");

            if (NumberChecks.isNumeric(alignLine.getText()))
                intInsertLine.setText(""+Integer.parseInt(alignLine.getText()));
            else
                intInsertLine.setText("7");

            if (NumberChecks.isNumeric(alignArea.getText()))
                intInsertArea.setText(""+Integer.parseInt(alignArea.getText()));
            else
                intInsertArea.setText("7");

            element.removeChild("alignPoint", element.getNamespace());
            element.removeChild("alignLine",  element.getNamespace());
            element.removeChild("alignArea",  element.getNamespace());

            element.addChild(intInsertPoint);
            element.addChild(intInsertLine);
            element.addChild(intInsertArea);
        }



        List<ProjectElement> children = element.getChildren();

        for (ProjectElement child : children)
        {
            unconvertElement(child);
        }
    }


    private void unconvertRange(ProjectElement key)
    {
        Namespace ns = key.getNamespace();

        key.setName("com.vividsolutions.jump.util.Range");
        key.clearAttribute("class", ns);


        ProjectElement max = key.getChild("max",ns);
        ProjectElement min = key.getChild("min",ns);

        if (max.getAttributeNode("class", ns).getValue().equals("rangePositiveInfinity"))
        {
            max.clearAttribute("class", ns);
            max.setAttribute("class", "com.vividsolutions.jump.util.Range$PositiveInfinity");
        }
        if (min.getAttributeNode("class", ns).getValue().equals("rangePositiveInfinity"))
        {
            min.clearAttribute("class", ns);
            min.setAttribute("class", "com.vividsolutions.jump.util.Range$PositiveInfinity");
        }

        if (max.getAttributeNode("class", ns).getValue().equals("rangeNegativeInfinity"))
        {
            max.clearAttribute("class", ns);
            max.setAttribute("class", "com.vividsolutions.jump.util.Range$NegativeInfinity");
        }
        if (min.getAttributeNode("class", ns).getValue().equals("rangeNegativeInfinity"))
        {
            min.clearAttribute("class", ns);
            min.setAttribute("class", "com.vividsolutions.jump.util.Range$NegativeInfinity");
        }
    }


    @Override
    public void convert(ProjectDocument doc) {
        convertElement(doc.getRootElement());
    }


    @Override
    public boolean needsConversion(ProjectDocument doc) {
        return getProjectVersion(doc) < 13;
    }

    @Override
    public boolean supportsUnconvert() {
        // Returns false even though unconvert is implemented.
        return false;
    }


    @Override
    public void unconvert(ProjectDocument doc) {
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
