/*
 * Upgrades a JUMP project XML tree from version 13 to 14, and back, by recursing through elements
 * in place. On the way up, the spatial operation element is renamed and gets a bolFeatureByFeature
 * flag set to false. Layer, DimLayer, redlineLayer and CadLayer elements get selectable set to
 * true, and those four plus WMS and raster layers get visibleInViewerTree set to true. The reverse
 * direction removes these additions and restores the long operation name.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

import java.util.List;

/**
 * Version converter for JUMP projects.
 */
public class VConv_Prj_V13_V14 extends AbstractVersionConverter
{
    private void convertElement(Element element)
    {
        if (element.getName().equals("com.vividsolutions.jump.workbench.ui.plugin.spatial.SpatialOperation"))
        {
            // Returning here leaves the operation's children untouched.
            element.setName("spatialOp");
            Element bolFeatureByFeature = new Element("bolFeatureByFeature", element.getNamespace());
            bolFeatureByFeature.setText("false");
            element.addContent(bolFeatureByFeature);

            return;
        }


        // These four layer kinds also match the next test, so they end up with both selectable and
        // visibleInViewerTree appended.
        if (element.getName().equals("layer") || element.getName().equals("DimLayer") || element.getName().equals("redlineLayer") || element.getName().equals("CadLayer"))
        {
            Element selectable = new Element("selectable", element.getNamespace());
            selectable.setText("true");
            element.addContent(selectable);
        }


        // layers get the new element; their children are not converted
        if (element.getName().equals("layer") || element.getName().equals("DimLayer") || element.getName().equals("redlineLayer") || element.getName().equals("CadLayer") || element.getName().equals("wmsLayer") || element.getName().equals("rasterLayer"))
        {
            Element visibleInViewerTree = new Element("visibleInViewerTree", element.getNamespace());
            visibleInViewerTree.setText("true");
            element.addContent(visibleInViewerTree);

            return;
        }


        List<Element> children = element.getChildren();
        for (Element child : children)
        {
            convertElement(child);
        }
    }


    private void unconvertElement(Element element)
    {
        // Both the old and new names are accepted, so an element already in the older form still
        // loses any bolFeatureByFeature child and keeps the long name.
        if (element.getName().equals("com.vividsolutions.jump.workbench.ui.plugin.spatial.SpatialOperation") ||
            element.getName().equals("spatialOp"))
        {
            element.setName("com.vividsolutions.jump.workbench.ui.plugin.spatial.SpatialOperation");
            element.removeChild("bolFeatureByFeature", element.getNamespace());

            return;
        }


        if (element.getName().equals("layer") || element.getName().equals("DimLayer") || element.getName().equals("redlineLayer") || element.getName().equals("CadLayer"))
        {
            // Only the first selectable child is removed.
            element.removeChild("selectable", element.getNamespace());
        }


        //Entfernen von "neuen" Elementen
        if (element.getName().equals("layer") || element.getName().equals("DimLayer") || element.getName().equals("redlineLayer") || element.getName().equals("CadLayer") || element.getName().equals("wmsLayer") || element.getName().equals("rasterLayer"))
        {
            element.removeChild("visibleInViewerTree", element.getNamespace());

            return;
        }


        List<Element> children = element.getChildren();
        for (Element child : children)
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
        // True for version 13 and for any lower version.
        return getProjectVersion(document) < 14;
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public void unconvert(Document document) {
        unconvertElement( document.getRootElement());
    }

    @Override
    public int oldVersionNumber() {
        return 13;
    }

    @Override
    public int newVersionNumber() {
        return 14;
    }

    @Override
    public String oldVersionName() {
        return "";
    }


}
