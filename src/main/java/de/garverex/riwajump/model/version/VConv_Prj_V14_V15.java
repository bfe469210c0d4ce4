package de.garverex.riwajump.model.version;

import b6.Namespace;
import b6.ProjectDocument;
import b6.ProjectElement;

import java.awt.Font;
import java.util.List;

/**
 * Version converter for JUMP projects.
 */
public class VConv_Prj_V14_V15 extends AbstractVersionConverter
{
    /**
     * Upgrades version 14 to version 15. It drops the redline layerSCol, rewrites fonts from AWT
     * text attributes into name/style/size, and shortens the search input element names.
     */
    private void convertElement(ProjectElement element)
    {
        if (element.getName().equals("redlineLayer")) {
            Namespace ns = element.getNamespace();
            ProjectElement lstStyleCollections = element.getChild("lstStyleCollections", ns);
            if (lstStyleCollections != null) {
                lstStyleCollections.removeChild("layerSCol", ns);
            }
        }
        
        // Only family, posture and weight are read from the old attributes. Every other attribute
        // is discarded by clearContent.
        if (element.getName().equals("fontText") || element.getName().equals("fontDimText")) {
            // remove existing entries and add default values
            Namespace ns = element.getNamespace();
            ProjectElement attributes = element.getChild("attributes", ns);
            String fontName = null;
            String posture = null;
            String weight = null;
            if (attributes != null) {
                List<ProjectElement> entries = attributes.getChildrenNamed("entry", ns);
                for (ProjectElement projectElement : entries) {
                    String key = projectElement.getChildText("awt-text-attribute", ns);
                    if ("family".equals(key)) {
                        fontName = projectElement.getChildText("string", ns);
                    }
                    else if ("posture".equals(key)) {
                        posture = projectElement.getChildText("float", ns);
                    }
                    else if ("weight".equals(key)) {
                        weight = projectElement.getChildText("float", ns);
                    }
                }
            }

            // A font with no family entry gets an empty name. unconvertElement turns an empty name
            // back into a null family.
            fontName = fontName == null ? "" : fontName;
            // determine style from old font settings
            int style = (("2.0".equals(weight) && "0.2".equals(posture)) ? Font.BOLD + Font.ITALIC :
                    ("2.0".equals(weight) ? Font.BOLD :
                        ("0.2".equals(posture) ? Font.ITALIC :
                                Font.PLAIN)));
            element.clearContent(); // remove old entries

            // add name
            ProjectElement name = new ProjectElement("name", ns);
            name.setText(fontName);
            element.addChild(name);
            
            // add style
            ProjectElement styleElement = new ProjectElement("style", ns);
            styleElement.setText(String.valueOf(style));
            element.addChild(styleElement);
            
            // add size
            ProjectElement size = new ProjectElement("size", ns);
            // The old size attribute is not read. Every converted font gets size 10.
            size.setText(String.valueOf(10));
            element.addChild(size);
        }


        if (element.getName().equals("de.garverex.geotools.search.model.ListInput"))
        {
            element.setName("listinput");
        }
        if (element.getName().equals("de.garverex.geotools.search.model.FieldInput"))
        {
            element.setName("fieldinput");
        }


        for (ProjectElement child : element.getChildren())
        {
            convertElement(child);
        }
    }


    /**
     * Reverses convertElement. It restores a default layerSCol and rebuilds the AWT attribute map
     * for fonts. The font size is not carried back.
     */
    private void unconvertElement(ProjectElement element)
    {

        if (element.getName().equals("redlineLayer")) {
            Namespace ns = element.getNamespace();
            ProjectElement lstStyleCollections = element.getChild("lstStyleCollections", ns);
            if (lstStyleCollections != null) {
                // Restores a single default style collection with an empty style list in place of
                // the one removed on upgrade.
                ProjectElement child = new ProjectElement("layerSCol", ns);
                lstStyleCollections.addChild(child);

                ProjectElement bolDefaultElement = new ProjectElement("bolDefault", ns);
                bolDefaultElement.setText("true");
                child.addChild(bolDefaultElement);
                
                ProjectElement styles =  new ProjectElement("lstStyles", ns);
                child.addChild(styles);
            }
        }
        
        if (element.getName().equals("fontText") || element.getName().equals("fontDimText")) {
            // create attribute structure with font settings

            // read old values
            String fontName = element.getChild("name").getText();
            String style = element.getChild("style").getText();

            // clear old entries
            element.clearContent();
            
            Namespace ns = element.getNamespace();

            ProjectElement attributes = new ProjectElement("attributes", ns);
            element.addChild(attributes);

            // empty settings
            String defaultProzessing[] = {
                      "width",
                      "superscript",
                      "size",
                      "tracking",
                      "transform"
            };
            // These five attributes are written with null values, so the rebuilt map holds entries
            // for them as well.
            for (int i = 0; i < defaultProzessing.length; i++) {
                String key = defaultProzessing[i];
                ProjectElement entry = new ProjectElement("entry", ns);
                ProjectElement textAttribute = new ProjectElement("awt-text-attribute", ns);
                textAttribute.setText(key);
                entry.addChild(textAttribute);
                entry.addChild(new ProjectElement("null", ns));
                attributes.addChild(entry);
            }

            // font name
            ProjectElement entry = new ProjectElement("entry", ns);
            ProjectElement awtName = new ProjectElement("awt-text-attribute", ns);
            awtName.setText("family");
            entry.addChild(awtName);
            if (fontName != null && fontName.length() > 0) {
                ProjectElement nameElement = new ProjectElement("string", ns);
                nameElement.setText(fontName);
                entry.addChild(nameElement);
            } else {
                entry.addChild(new ProjectElement("null", ns));
            }
            attributes.addChild(entry);

            // determine style from old values
            int type = -1;
            try {
                // A style that is empty or not a number gives -1, which falls through to the
                // default case with no posture or weight.
                if (style != null && style.length() > 0) {
                    type = Integer.valueOf(style);
                }
            } catch (NumberFormatException npe) {
                type = -1;
            }
            String posture;
            String weight;
            // This is the inverse of the mapping in convertElement. For example, 3 (BOLD + ITALIC)
            // gives weight "2.0" and posture "0.2".
            switch (type) {
                case Font.PLAIN:
                    posture = weight = null;
                    break;
                case Font.BOLD:
                    posture = null;
                    weight = "2.0";
                    break;
                case Font.ITALIC:
                    posture = "0.2";
                    weight = null;
                    break;
                case (Font.ITALIC + Font.BOLD):
                    posture = "0.2";
                    weight = "2.0";
                    break;
                default:
                    posture = weight = null;
                    break;
            }

            entry = new ProjectElement("entry", ns);
            awtName = new ProjectElement("awt-text-attribute", ns);
            awtName.setText("posture");
            entry.addChild(awtName);
            if (posture == null) {
                entry.addChild(new ProjectElement("null", ns));
            } else {
                ProjectElement nameElement = new ProjectElement("float", ns);
                nameElement.setText(posture);
                entry.addChild(nameElement);
            }
            attributes.addChild(entry);
            
            entry = new ProjectElement("entry", ns);
            awtName = new ProjectElement("awt-text-attribute", ns);
            awtName.setText("weight");
            entry.addChild(awtName);
            if (weight == null) {
                entry.addChild(new ProjectElement("null", ns));
            } else {
                ProjectElement nameElement = new ProjectElement("float", ns);
                nameElement.setText(weight);
                entry.addChild(nameElement);
            }
            attributes.addChild(entry);
        }

        if (element.getName().equals("listinput"))
        {
            element.setName("de.garverex.geotools.search.model.ListInput");
        }
        if (element.getName().equals("fieldinput"))
        {
            element.setName("de.garverex.geotools.search.model.FieldInput");
        }

        for (ProjectElement child : element.getChildren())
        {
            unconvertElement(child);
        }
    }


    @Override
    public void convert(ProjectDocument doc) {
        convertElement(doc.getRootElement());
    }

    @Override
    public boolean needsConversion(ProjectDocument document) {
        return getProjectVersion(document) < 15;
    }

    @Override
    public boolean supportsUnconvert() {
        return true;
    }

    @Override
    public void unconvert(ProjectDocument document) {
        unconvertElement( document.getRootElement());
    }

    @Override
    public int oldVersionNumber() {
        return 14;
    }

    @Override
    public int newVersionNumber() {
        return 15;
    }

    @Override
    public String oldVersionName() {
        // This name is shown for the old version, in the form "14 Client 2.0.9, 2.1.0".
        return oldVersionNumber() + " Client 2.0.9, 2.1.0";
    }


}
