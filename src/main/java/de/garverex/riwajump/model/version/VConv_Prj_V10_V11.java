package de.garverex.riwajump.model.version;

import b6.l_2;
import b6.m_2;

import java.util.ArrayList;
import java.util.List;

public class VConv_Prj_V10_V11 extends AbstractVersionConverter {

    @Override
    public boolean needsConversion(final l_2 prjdoc) {
        int prj_version = getProjectVersion(prjdoc);
        // True for any version below 11, not only version 10.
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

    private void convertElement(final m_2 e) {
        if (e.V().equals("wmsStyle")) {
            m_2 e_layers = e.J("lstLayerNames");
            if (e_layers != null) {
                // The visible-layer list starts as a copy of the layer-name list under a new
                // element name, so every existing layer begins visible.
                m_2 e_visible_layers = e_layers.clone();
                e_visible_layers.A0("lstLayerVisible");
                e.o(e_visible_layers);
            }
        }
        // Style elements are handled here and their children are not walked; every other element
        // is searched recursively.
        if (e.V().equals("basicStyle")
                || e.V().equals("defaultStyle")
                || e.V().equals("redlineBasicStyle")) {

            m_2 bAlphaA = new m_2("bolUseAlphaArea", e.W());
            bAlphaA.C0("true");
            e.o(bAlphaA);

            m_2 bAlphaL = new m_2("bolUseAlphaLine", e.W());
            bAlphaL.C0("true");
            e.o(bAlphaL);

            m_2 bAlphaT = new m_2("bolUseAlphaText", e.W());
            bAlphaT.C0("false");
            e.o(bAlphaT);

            m_2 bAlphaS = new m_2("bolUseAlphaSymbol", e.W());
            bAlphaS.C0("false");
            e.o(bAlphaS);

            m_2 alpha = new m_2("intAlpha", e.W());
            // The new overall alpha is taken from the 'alpha' child of 'fillColor', so both must
            // exist for this step.
            alpha.C0(e.K("fillColor", e.W()).M("alpha", e.W()));
            e.o(alpha);

            /* symStyle refactoring */
            m_2 symStyle = e.J("symStyle");
            if (symStyle != null) {
                // The single overwrite flag is replaced by separate line and area flags, both set
                // to its old value.
                m_2 areaOverwrite = symStyle.K("bolOverwriteColor", symStyle.W());
                String olColor = areaOverwrite.c0();
                symStyle.D(areaOverwrite);
                m_2 areaLineOverwrite = new m_2("bolOverwriteLineColor", symStyle.W());
                areaLineOverwrite.C0(olColor);
                symStyle.o(areaLineOverwrite);
                m_2 areaAreaOverwrite = new m_2("bolOverwriteAreaColor", symStyle.W());
                areaAreaOverwrite.C0(olColor);
                symStyle.o(areaAreaOverwrite);

                // The symbol unit size starts as a copy of the general unit size.
                String iUnit = symStyle.M("intUnitSize", symStyle.W());
                m_2 symUnit = new m_2("intUnitSizeSymbol", symStyle.W());
                symUnit.C0(iUnit);
                symStyle.o(symUnit);
            }

            /* textStyle refactoring */
            m_2 textStyle = e.J("textStyle");
            if (textStyle != null) {
                String iUnit = textStyle.M("intUnitLength", textStyle.W());
                m_2 intTxt = new m_2("intUnitLengthText", textStyle.W());
                intTxt.C0(iUnit);
                textStyle.o(intTxt);
            }

            /* txtStyle refactoring */
            m_2 txtStyle = e.J("txtStyle");
            if (txtStyle != null) {
                String iUnit = txtStyle.M("intUnitLength", txtStyle.W());
                m_2 intTxt = new m_2("intUnitLengthText", txtStyle.W());
                intTxt.C0(iUnit);
                txtStyle.o(intTxt);
            }

        } else {
            for (m_2 p_children : e.P()) {
                convertElement(p_children);
            }
        }
    }

    private void unconvertElement(final m_2 e) {
        // Runs on every element before the name checks, so 'strUrlAtt' is stripped anywhere in the
        // tree.
        if (e.J("strUrlAtt") != null) {
            e.r0("strUrlAtt");
        }
        
        /* remove all CadLayer elements from 'layerables' */
        if (e.V().equals("layerables")) {
            List<m_2> children = e.R("CadLayer", e.W());
            // Removal goes through a separate list so the children are not removed from the
            // collection being iterated.
            List<m_2> toRemove = new ArrayList<m_2>();
            toRemove.addAll(children);
            
            for (m_2 go : toRemove) {
                e.D(go);
            }
        }
        
        if (e.V().equals("DimLayer")) {
            e.A0("com.vividsolutions.jump.workbench.model.DimLayer");
        }

        if (e.V().equals("wmsStyle")) {
            e.r0("lstLayerVisible");
        }

        if (e.V().equals("prjversion")) {
            // Writes the version back to 10, the version this converter upgrades from.
            e.C0("10");
        }
        if (e.V().equals("basicStyle")
                || e.V().equals("defaultStyle")
                || e.V().equals("redlineBasicStyle")) {

            e.t0("bolUseAlphaArea", e.W());
            e.t0("bolUseAlphaLine", e.W());
            e.t0("bolUseAlphaText", e.W());
            e.t0("bolUseAlphaSymbol", e.W());

            // handle 'alpha'
            String alpha = e.O("intAlpha", e.W());
            e.t0("intAlpha", e.W());
            e.K("fillColor", e.W()).K("alpha", e.W()).C0(alpha);

            m_2 symStyle = e.J("symStyle");
            if (symStyle != null) {
                symStyle.t0("bolOverwriteLineColor", e.W());
                // The old combined flag is rebuilt from the area flag; the line flag value is
                // dropped.
                String value = symStyle.M("bolOverwriteAreaColor", symStyle.W());
                symStyle.t0("bolOverwriteAreaColor", e.W());
                m_2 pe = new m_2("bolOverwriteColor", symStyle.W());
                pe.C0(value);
                symStyle.o(pe);

                symStyle.t0("intUnitSizeSymbol", symStyle.W());
            }
            
            m_2 textStyle = e.J("textStyle");
            if (textStyle != null) {
                textStyle.t0("intUnitLengthText", textStyle.W());
            }
            
            m_2 txtStyle = e.J("txtStyle");
            if (txtStyle != null) {
                txtStyle.t0("intUnitLengthText", txtStyle.W());
            }
            
            // Unlike convert, this also removes the unit length from 'tooltipStyle'.
            m_2 tooltipStyle = e.J("tooltipStyle");
            if (tooltipStyle != null) {
                tooltipStyle.t0("intUnitLengthText", tooltipStyle.W());
            }
        } else {
            for (m_2 p_children : e.P()) {
                unconvertElement(p_children);
            }
        }
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public void unconvert(final l_2 prjdoc) {
        m_2 root = prjdoc.n();
        unconvertElement(root);
    }

    @Override
    public void convert(final l_2 prjdoc) {
        m_2 root = prjdoc.n();
        convertElement(root);
    }
}
