/*
 * Builds the XStream instance that reads and writes the model classes as XML.
 * createSecuredTaskXStream sets the no-references mode, installs a type whitelist for reading and
 * registers the annotations of the listed model classes, so their aliases are known before any XML
 * is read. One such instance is built when the class loads and shared through getTaskXStream; each
 * direct call to createSecuredTaskXStream yields a separate instance that callers may change
 * without touching the shared one.
 */
package de.garverex.riwajump.model.io;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import de.garverex.riwajump.model.Blackboard;
import de.garverex.riwajump.model.FeaturestoreMetadataModel;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.Range;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.datalocation.AbstractDataLocationModel;
import de.garverex.riwajump.model.datalocation.GeoTiffDataLocationModel;
import de.garverex.riwajump.model.datalocation.ImageWithWorldFileDataLocationModel;
import de.garverex.riwajump.model.datalocation.Parameter;
import de.garverex.riwajump.model.datalocation.ShapeIndexedRasterDataLocationModel;
import de.garverex.riwajump.model.datastore.DMDCollectionModel;
import de.garverex.riwajump.model.datastore.DatastoreMetadataModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CadLayerModel;
import de.garverex.riwajump.model.layerable.CategoryModel;
import de.garverex.riwajump.model.layerable.DimLayerModel;
import de.garverex.riwajump.model.layerable.LabelLayerModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.layerable.RasterImageLayerModel;
import de.garverex.riwajump.model.layerable.RedlineLayerModel;
import de.garverex.riwajump.model.layerable.WMSLayerModel;
import de.garverex.riwajump.model.layerable.WMTSLayerModel;
import de.garverex.riwajump.model.search.FieldInputModel;
import de.garverex.riwajump.model.search.ListInputModel;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchCollectionModel;
import de.garverex.riwajump.model.search.SearchInputModel;
import de.garverex.riwajump.model.search.SearchModel;
import de.garverex.riwajump.model.search.SubSearchModel;
import de.garverex.riwajump.model.spatial.SpatialOperationModel;
import de.garverex.riwajump.model.style.AbstractCadStyleModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.CadStyleModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.DimStyleModel;
import de.garverex.riwajump.model.style.LayerStyleCollectionModel;
import de.garverex.riwajump.model.style.LineStyleModel;
import de.garverex.riwajump.model.style.RasterStyleModel;
import de.garverex.riwajump.model.style.RedlineStyleModel;
import de.garverex.riwajump.model.style.RingVertexStyleModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.SquareVertexStyleModel;
import de.garverex.riwajump.model.style.SymbolStyleModel;
import de.garverex.riwajump.model.style.TextStyleModel;
import de.garverex.riwajump.model.style.WMSStyleModel;
import de.garverex.riwajump.model.style.WMTSStyleModel;
import de.garverex.riwajump.model.style.theme.DynamicThemeModificatorModel;
import de.garverex.riwajump.model.style.theme.DynamicThemeSourceModel;
import de.garverex.riwajump.model.style.theme.StaticDiscreteThemeSourceModel;
import de.garverex.riwajump.model.style.theme.StaticRangeThemeSourceModel;
import de.garverex.riwajump.model.style.theme.ThemeModel;
import de.garverex.riwajump.model.style.theme.ThemeSourceModel;
import de.garverex.riwajump.model.symbol.SMDCollectionModel;
import de.garverex.riwajump.model.symbol.SymbolstoreMetadataModel;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/**
 * Not instantiable; all use goes through the static methods.
 */
public class XStreamUtil {

    /**
     * Built during class initialization; an exception thrown while configuring makes the class
     * fail to load, so every later use fails too.
     */
    private static final XStream xstream = createSecuredTaskXStream();

    private XStreamUtil() {
    }

    /**
     * Returns a newly configured instance on each call. The deny-all permission must come before
     * the allow rules, since adding NoTypePermission.NONE clears every permission added earlier.
     */
    public static XStream createSecuredTaskXStream() {
        XStream xstream = new XStream();

        xstream.autodetectAnnotations(true);

        // write no references between object nodes
        xstream.setMode(XStream.NO_REFERENCES);

        // deny all types by default, then allow null and primitives
        xstream.addPermission(NoTypePermission.NONE);
        // From here on, reading XML rejects with an exception any type not allowed by one of these
        // calls instead of instantiating it.
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);

        // allow collections, maps, a few basic JDK types and JTS geometries
        xstream.allowTypeHierarchy(Collection.class);
        // Any Map or Collection implementation passes, so list and map fields such as the data
        // location and datastore parameters read back whatever concrete class the XML names.
        xstream.allowTypeHierarchy(Map.class);
        // Exact types only; unlike the hierarchy calls around it, subclasses of these are not
        // covered.
        xstream.allowTypes(new Class[] {
                String.class,
                Class.class,
                File.class,
                Charset.class,
                Envelope.class,
                URL.class,
                URI.class
        });
        // Every JTS geometry subclass passes through the Geometry base; Envelope is not a
        // Geometry, hence its separate entry above.
        xstream.allowTypeHierarchy(Geometry.class);

        // Allow all XJUMP classes from following packages and subpackages
        xstream.allowTypesByWildcard(new String[] {
                "de.garverex.riwajump.model.**",
                "de.garverex.riwajump.model.search.*"
        });

        // enable XStream annotations
        xstream.processAnnotations(BasicStyleModel.class);
        // Each call registers that class's XStream annotations now, for example the alias dmd for
        // DatastoreMetadataModel; the element name is the only link from XML back to a class, so
        // an alias must be registered before reading or that element cannot be resolved.
        xstream.processAnnotations(AbstractCadStyleModel.class);
        xstream.processAnnotations(RedlineStyleModel.class);
        xstream.processAnnotations(CadStyleModel.class);
        xstream.processAnnotations(DimStyleModel.class);
        xstream.processAnnotations(TextStyleModel.class);
        xstream.processAnnotations(SymbolStyleModel.class);
        xstream.processAnnotations(ColorThemingStyleModel.class);
        xstream.processAnnotations(ThemeModel.class);
        xstream.processAnnotations(ThemeSourceModel.class);
        xstream.processAnnotations(StaticDiscreteThemeSourceModel.class);
        xstream.processAnnotations(StaticRangeThemeSourceModel.class);
        xstream.processAnnotations(DynamicThemeSourceModel.class);
        xstream.processAnnotations(DynamicThemeModificatorModel.class);
        xstream.processAnnotations(LineStyleModel.class);
        xstream.processAnnotations(SquareVertexStyleModel.class);
        xstream.processAnnotations(RingVertexStyleModel.class);
        xstream.processAnnotations(WMSStyleModel.class);
        xstream.processAnnotations(WMTSStyleModel.class);
        xstream.processAnnotations(RasterStyleModel.class);
        xstream.processAnnotations(LayerStyleCollectionModel.class);
        xstream.processAnnotations(SimpleStyleCollectionModel.class);

        xstream.processAnnotations(Range.class);
        xstream.processAnnotations(Range.NegativeInfinity.class);
        xstream.processAnnotations(Range.PositiveInfinity.class);

        xstream.processAnnotations(FieldInputModel.class);
        xstream.processAnnotations(ListInputModel.class);
        xstream.processAnnotations(RootSearchModel.class);
        xstream.processAnnotations(SearchCollectionModel.class);
        xstream.processAnnotations(SearchInputModel.class);
        xstream.processAnnotations(SearchModel.class);
        xstream.processAnnotations(SubSearchModel.class);

        xstream.processAnnotations(Blackboard.class);
        xstream.processAnnotations(FeaturestoreMetadataModel.class);
        xstream.processAnnotations(LayerManagerModel.class);
        xstream.processAnnotations(TaskModel.class);

        // The base class carries the DLOCparams field alias and each subclass its own element
        // alias, so the element name decides which concrete data location type is created.
        xstream.processAnnotations(AbstractDataLocationModel.class);
        xstream.processAnnotations(GeoTiffDataLocationModel.class);
        xstream.processAnnotations(ImageWithWorldFileDataLocationModel.class);
        xstream.processAnnotations(Parameter.class);
        xstream.processAnnotations(ShapeIndexedRasterDataLocationModel.class);
        // These aliases, dmdcol, dmdlist, dmd and datname, are the XML element names; renaming the
        // annotations changes the format and earlier files no longer map onto these classes.
        xstream.processAnnotations(DMDCollectionModel.class);
        xstream.processAnnotations(DatastoreMetadataModel.class);

        xstream.processAnnotations(AbstractLayerableModel.class);
        xstream.processAnnotations(CadLayerModel.class);
        xstream.processAnnotations(CategoryModel.class);
        xstream.processAnnotations(DimLayerModel.class);
        xstream.processAnnotations(LayerModel.class);
        xstream.processAnnotations(RasterImageLayerModel.class);
        xstream.processAnnotations(RedlineLayerModel.class);
        xstream.processAnnotations(WMSLayerModel.class);
        xstream.processAnnotations(WMTSLayerModel.class);
        xstream.processAnnotations(LabelLayerModel.class);
        xstream.processAnnotations(SpatialOperationModel.class);

        xstream.processAnnotations(SMDCollectionModel.class);
        xstream.processAnnotations(SymbolstoreMetadataModel.class);
        // The caller gets a separate instance; only the static field holds the shared one.
        return (xstream);
    }

    /**
     * Returns the same instance on every call; any alias or permission a caller adds to it changes
     * reading and writing for every other user.
     */
    public static XStream getTaskXStream(){
        return xstream;
    }

}
