/*
 * Moves project documents between versions 10 and 11 with two recursive walks that start at the
 * root. convertElement gives each basicStyle, defaultStyle or redlineBasicStyle four alpha flags
 * and an intAlpha copied from fillColor/alpha. It splits the symbol overwrite flag into line and
 * area flags and adds unit-size copies to the symbol and text sub-styles. A wmsStyle gains
 * lstLayerVisible as a copy of lstLayerNames. unconvertElement reverses these changes, sets
 * prjversion back to 10 and also strips strUrlAtt children and CadLayer layerables and renames
 * DimLayer. Both walks stop descending at a style element and handle its sub-styles directly.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

public class VConv_Prj_V10_V11 extends AbstractVersionConverter {

    @Override
    public boolean needsConversion(final Document prjdoc) {
        int prj_version = getProjectVersion(prjdoc);
        // Any version below 11 qualifies, including 0 for a document without prjversion.
        if (prj_version < 11) {
            return true;
        }

        return false;
    }

    @Override
    public int oldVersionNumber() {
        return 10;
    }

    @Override
    public int newVersionNumber() {
        return 11;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A style element is rewritten in place and its subtree is not walked further. Every other
     * element, including wmsStyle, recurses into all of its children.
     */
    private void convertElement(final Element e) {
        if (e.getName().equals("wmsStyle")) {
            Element e_layers = e.getChild("lstLayerNames");
            if (e_layers != null) {
                // The clone carries all of lstLayerNames's children, so lstLayerVisible starts
                // with the same entries as the names list.
                Element e_visible_layers = e_layers.clone();
                e_visible_layers.setName("lstLayerVisible");
                e.addContent(e_visible_layers);
            }
        }
        if (e.getName().equals("basicStyle")
                || e.getName().equals("defaultStyle")
                || e.getName().equals("redlineBasicStyle")) {

            // The new flags use the style's namespace, matching the namespace-aware lookups
            // elsewhere. Area and line alpha start on, and text and symbol alpha start off.
            Element bAlphaA = new Element("bolUseAlphaArea", e.getNamespace());
            bAlphaA.setText("true");
            e.addContent(bAlphaA);

            Element bAlphaL = new Element("bolUseAlphaLine", e.getNamespace());
            bAlphaL.setText("true");
            e.addContent(bAlphaL);

            Element bAlphaT = new Element("bolUseAlphaText", e.getNamespace());
            bAlphaT.setText("false");
            e.addContent(bAlphaT);

            Element bAlphaS = new Element("bolUseAlphaSymbol", e.getNamespace());
            bAlphaS.setText("false");
            e.addContent(bAlphaS);

            Element alpha = new Element("intAlpha", e.getNamespace());
            // This requires a fillColor child in the style's namespace; without one this line
            // throws a NullPointerException. For example, fillColor/alpha "128" becomes intAlpha
            // "128".
            alpha.setText(e.getChild("fillColor", e.getNamespace()).getChildText("alpha", e.getNamespace()));
            e.addContent(alpha);

            /* symStyle refactoring */
            Element symStyle = e.getChild("symStyle");
            if (symStyle != null) {
                // The single overwrite flag is replaced by two flags that carry its text. For
                // example, bolOverwriteColor "true" becomes bolOverwriteLineColor "true" and
                // bolOverwriteAreaColor "true". The symStyle must contain bolOverwriteColor, or
                // getText throws.
                Element areaOverwrite = symStyle.getChild("bolOverwriteColor", symStyle.getNamespace());
                String olColor = areaOverwrite.getText();
                symStyle.removeContent(areaOverwrite);
                Element areaLineOverwrite = new Element("bolOverwriteLineColor", symStyle.getNamespace());
                areaLineOverwrite.setText(olColor);
                symStyle.addContent(areaLineOverwrite);
                Element areaAreaOverwrite = new Element("bolOverwriteAreaColor", symStyle.getNamespace());
                areaAreaOverwrite.setText(olColor);
                symStyle.addContent(areaAreaOverwrite);

                // intUnitSize stays in place, and its text is also copied into the new
                // intUnitSizeSymbol.
                String iUnit = symStyle.getChildText("intUnitSize", symStyle.getNamespace());
                Element symUnit = new Element("intUnitSizeSymbol", symStyle.getNamespace());
                symUnit.setText(iUnit);
                symStyle.addContent(symUnit);
            }

            /* textStyle refactoring */
            Element textStyle = e.getChild("textStyle");
            if (textStyle != null) {
                // textStyle and txtStyle get the same treatment: intUnitLength is kept and copied
                // into intUnitLengthText.
                String iUnit = textStyle.getChildText("intUnitLength", textStyle.getNamespace());
                Element intTxt = new Element("intUnitLengthText", textStyle.getNamespace());
                intTxt.setText(iUnit);
                textStyle.addContent(intTxt);
            }

            /* txtStyle refactoring */
            Element txtStyle = e.getChild("txtStyle");
            if (txtStyle != null) {
                String iUnit = txtStyle.getChildText("intUnitLength", txtStyle.getNamespace());
                Element intTxt = new Element("intUnitLengthText", txtStyle.getNamespace());
                intTxt.setText(iUnit);
                txtStyle.addContent(intTxt);
            }

        } else {
            for (Element p_children : e.getChildren()) {
                convertElement(p_children);
            }
        }
    }

    /**
     * Unlike convertElement, this checks every visited element for strUrlAtt, layerables,
     * DimLayer, wmsStyle and prjversion before the style test, so those changes apply anywhere in
     * the tree above a style.
     */
    private void unconvertElement(final Element e) {
        // removeChild drops only the first direct strUrlAtt child of each visited element.
        if (e.getChild("strUrlAtt") != null) {
            e.removeChild("strUrlAtt");
        }
        
        /* remove all CadLayer elements from 'layerables' */
        if (e.getName().equals("layerables")) {
            // The CadLayer children are copied into a separate list, and removal iterates that
            // copy instead of the live children of e.
            List<Element> children = e.getChildren("CadLayer", e.getNamespace());
            List<Element> toRemove = new ArrayList<Element>();
            toRemove.addAll(children);
            
            for (Element go : toRemove) {
                e.removeContent(go);
            }
        }
        
        if (e.getName().equals("DimLayer")) {
            e.setName("com.vividsolutions.jump.workbench.model.DimLayer");
        }

        if (e.getName().equals("wmsStyle")) {
            e.removeChild("lstLayerVisible");
        }

        // Stamps the document as version 10 once the walk reaches the prjversion element.
        if (e.getName().equals("prjversion")) {
            e.setText("10");
        }
        if (e.getName().equals("basicStyle")
                || e.getName().equals("defaultStyle")
                || e.getName().equals("redlineBasicStyle")) {

            e.removeChildren("bolUseAlphaArea", e.getNamespace());
            e.removeChildren("bolUseAlphaLine", e.getNamespace());
            e.removeChildren("bolUseAlphaText", e.getNamespace());
            e.removeChildren("bolUseAlphaSymbol", e.getNamespace());

            // handle 'alpha'
            String alpha = e.getChildTextTrim("intAlpha", e.getNamespace());
            e.removeChildren("intAlpha", e.getNamespace());
            e.getChild("fillColor", e.getNamespace()).getChild("alpha", e.getNamespace()).setText(alpha);

            Element symStyle = e.getChild("symStyle");
            if (symStyle != null) {
                // The two flags collapse back into one bolOverwriteColor that takes the area
                // flag's value. For example, line "false" and area "true" give bolOverwriteColor
                // "true".
                symStyle.removeChildren("bolOverwriteLineColor", e.getNamespace());
                String value = symStyle.getChildText("bolOverwriteAreaColor", symStyle.getNamespace());
                symStyle.removeChildren("bolOverwriteAreaColor", e.getNamespace());
                Element pe = new Element("bolOverwriteColor", symStyle.getNamespace());
                pe.setText(value);
                symStyle.addContent(pe);

                symStyle.removeChildren("intUnitSizeSymbol", symStyle.getNamespace());
            }
            
            Element textStyle = e.getChild("textStyle");
            if (textStyle != null) {
                textStyle.removeChildren("intUnitLengthText", textStyle.getNamespace());
            }
            
            Element txtStyle = e.getChild("txtStyle");
            if (txtStyle != null) {
                txtStyle.removeChildren("intUnitLengthText", txtStyle.getNamespace());
            }
            
            // tooltipStyle also loses intUnitLengthText here, although convertElement never adds
            // one to it.
            Element tooltipStyle = e.getChild("tooltipStyle");
            if (tooltipStyle != null) {
                tooltipStyle.removeChildren("intUnitLengthText", tooltipStyle.getNamespace());
            }
        } else {
            for (Element p_children : e.getChildren()) {
                unconvertElement(p_children);
            }
        }
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public void unconvert(final Document prjdoc) {
        Element root = prjdoc.getRootElement();
        unconvertElement(root);
    }

    @Override
    public void convert(final Document prjdoc) {
        Element root = prjdoc.getRootElement();
        convertElement(root);
    }
}
