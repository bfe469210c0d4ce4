/*
 * Upgrades a JUMP project XML tree from version 14 to 15, and back, by recursing through every
 * element in place. On the way up, a redline layer's layerSCol is removed, and each fontText and
 * fontDimText element's list of AWT text attribute entries is replaced by name, style and size
 * children. Two search input elements also get short names. The reverse direction rebuilds an
 * attribute list from name and style and restores the long names. Font style travels as a
 * java.awt.Font style integer: weight 2.0 maps to bold, posture 0.2 to italic, and both together
 * to their sum.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Namespace;
import org.jdom2.Document;
import org.jdom2.Element;

import java.awt.Font;
import java.util.List;

/**
 * Version converter for JUMP projects.
 */
public class VConv_Prj_V14_V15 extends AbstractVersionConverter
{
    private void convertElement(Element element)
    {
        if (element.getName().equals("redlineLayer")) {
            Namespace ns = element.getNamespace();
            Element lstStyleCollections = element.getChild("lstStyleCollections", ns);
            if (lstStyleCollections != null) {
                // Only the first layerSCol child is removed, and a layer without
                // lstStyleCollections is left as it is.
                lstStyleCollections.removeChild("layerSCol", ns);
            }
        }
        
        if (element.getName().equals("fontText") || element.getName().equals("fontDimText")) {
            // remove existing entries and add default values
            Namespace ns = element.getNamespace();
            Element attributes = element.getChild("attributes", ns);
            String fontName = null;
            String posture = null;
            String weight = null;
            if (attributes != null) {
                List<Element> entries = attributes.getChildren("entry", ns);
                for (Element projectElement : entries) {
                    // Entries are matched by the text of their awt-text-attribute child. Family is
                    // read as a string, and posture and weight as float text; any other key is
                    // ignored. If a key repeats, the last entry wins.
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

            // A missing family is written as an empty name.
            fontName = fontName == null ? "" : fontName;
            // determine style from old font settings
            int style = (("2.0".equals(weight) && "0.2".equals(posture)) ? Font.BOLD + Font.ITALIC :
                    ("2.0".equals(weight) ? Font.BOLD :
                        ("0.2".equals(posture) ? Font.ITALIC :
                                Font.PLAIN)));
            // The comparison is on exact text. Weight 2.0 with posture 0.2 gives Font.BOLD +
            // Font.ITALIC = 3, weight 2.0 alone gives 1, and posture 0.2 alone gives 2. Any other
            // text, such as 1.5, gives Font.PLAIN = 0. removeContent then drops all children,
            // including attributes, so the element ends with exactly name, style and size.
            element.removeContent(); // remove old entries

            // add name
            Element name = new Element("name", ns);
            name.setText(fontName);
            element.addContent(name);
            
            // add style
            Element styleElement = new Element("style", ns);
            styleElement.setText(String.valueOf(style));
            element.addContent(styleElement);
            
            // add size
            Element size = new Element("size", ns);
            // Size is not read from the old entries, so every converted font gets 10.
            size.setText(String.valueOf(10));
            element.addContent(size);
        }


        if (element.getName().equals("de.garverex.geotools.search.model.ListInput"))
        {
            // The search input class names become short element names, and their children are
            // still visited below.
            element.setName("listinput");
        }
        if (element.getName().equals("de.garverex.geotools.search.model.FieldInput"))
        {
            element.setName("fieldinput");
        }


        // Recursion runs over the rewritten children, so a font element's new name, style and size
        // are visited too; none of them matches the tests above.
        for (Element child : element.getChildren())
        {
            convertElement(child);
        }
    }


    private void unconvertElement(Element element)
    {

        if (element.getName().equals("redlineLayer")) {
            Namespace ns = element.getNamespace();
            Element lstStyleCollections = element.getChild("lstStyleCollections", ns);
            if (lstStyleCollections != null) {
                // A default style collection is rebuilt with bolDefault true and an empty
                // lstStyles list. It is added whenever lstStyleCollections exists, whatever that
                // element already holds.
                Element child = new Element("layerSCol", ns);
                lstStyleCollections.addContent(child);

                Element bolDefaultElement = new Element("bolDefault", ns);
                bolDefaultElement.setText("true");
                child.addContent(bolDefaultElement);
                
                Element styles =  new Element("lstStyles", ns);
                child.addContent(styles);
            }
        }
        
        if (element.getName().equals("fontText") || element.getName().equals("fontDimText")) {
            // create attribute structure with font settings

            // read old values
            String fontName = element.getChild("name").getText();
            // name and style are looked up in no namespace, and both must be present, because
            // getText is called directly on the result.
            String style = element.getChild("style").getText();

            // clear old entries
            element.removeContent();
            
            Namespace ns = element.getNamespace();

            Element attributes = new Element("attributes", ns);
            element.addContent(attributes);

            // empty settings
            String defaultProzessing[] = {
                      "width",
                      "superscript",
                      "size",
                      "tracking",
                      "transform"
            };
            // Each of these five keys gets an entry with a null marker element, giving a fixed
            // list ahead of family, posture and weight.
            for (int i = 0; i < defaultProzessing.length; i++) {
                String key = defaultProzessing[i];
                Element entry = new Element("entry", ns);
                Element textAttribute = new Element("awt-text-attribute", ns);
                textAttribute.setText(key);
                entry.addContent(textAttribute);
                entry.addContent(new Element("null", ns));
                attributes.addContent(entry);
            }

            // font name
            Element entry = new Element("entry", ns);
            Element awtName = new Element("awt-text-attribute", ns);
            awtName.setText("family");
            entry.addContent(awtName);
            // An empty or missing name is written as a null marker instead of a string entry.
            if (fontName != null && fontName.length() > 0) {
                Element nameElement = new Element("string", ns);
                nameElement.setText(fontName);
                entry.addContent(nameElement);
            } else {
                entry.addContent(new Element("null", ns));
            }
            attributes.addContent(entry);

            // determine style from old values
            int type = -1;
            // Empty or non-integer style text leaves type at -1, which the default branch treats
            // like plain.
            try {
                if (style != null && style.length() > 0) {
                    type = Integer.valueOf(style);
                }
            } catch (NumberFormatException npe) {
                type = -1;
            }
            String posture;
            String weight;
            // For example, style 3 is Font.ITALIC + Font.BOLD and yields posture 0.2 and weight
            // 2.0. Style 1 yields weight only. Style 0, or an unknown number such as 7, yields
            // neither.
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

            entry = new Element("entry", ns);
            awtName = new Element("awt-text-attribute", ns);
            awtName.setText("posture");
            entry.addContent(awtName);
            // A null posture or weight becomes a null marker, so the posture and weight entries
            // are always written.
            if (posture == null) {
                entry.addContent(new Element("null", ns));
            } else {
                Element nameElement = new Element("float", ns);
                nameElement.setText(posture);
                entry.addContent(nameElement);
            }
            attributes.addContent(entry);
            
            entry = new Element("entry", ns);
            awtName = new Element("awt-text-attribute", ns);
            awtName.setText("weight");
            entry.addContent(awtName);
            if (weight == null) {
                entry.addContent(new Element("null", ns));
            } else {
                Element nameElement = new Element("float", ns);
                nameElement.setText(weight);
                entry.addContent(nameElement);
            }
            attributes.addContent(entry);
        }

        if (element.getName().equals("listinput"))
        {
            element.setName("de.garverex.geotools.search.model.ListInput");
        }
        if (element.getName().equals("fieldinput"))
        {
            element.setName("de.garverex.geotools.search.model.FieldInput");
        }

        // Children are visited after the rewrite, including any attributes list just built.
        for (Element child : element.getChildren())
        {
            unconvertElement(child);
        }
    }


    @Override
    public void convert(Document doc) {
        convertElement(doc.getRootElement());
    }

    @Override
    public boolean needsConversion(Document document) {
        // True for version 14 and for any lower version.
        return getProjectVersion(document) < 15;
    }

    @Override
    public boolean supportsUnconvert() {
        return true;
    }

    @Override
    public void unconvert(Document document) {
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
        // The result is the old version number followed by the client releases, giving 14 Client
        // 2.0.9, 2.1.0.
        return oldVersionNumber() + " Client 2.0.9, 2.1.0";
    }


}
