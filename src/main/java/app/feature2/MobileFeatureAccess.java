/*
 * Turns a FeatureRequest into parameter maps and service requests of the registry's feature
 * service, using the methods get_count, get_feature_reader and get_feature_type. The base class
 * first builds a map with readerParams or typeParams and then passes it to the matching call
 * method.
 */
package app.feature2;

import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import app.remote.ServiceRegistry;
import app.remote.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * mit fid_filter
 * 
 */
@Deprecated
public class MobileFeatureAccess
    extends BaseFeatureAccess {

  @Override
  protected Map<String, Object> readerParams(
      FeatureRequest feat,
      boolean writeFidFilter)
  {
    // Reader and count calls send type_name with the attributes joined in, such as "roads|a|b".
    // The type query at 410 sends only the bare type name.
    Map<String, Object> params =
        new HashMap<>();
    params.put(
        "module_key",
        feat.getModuleKey());
    params.put(
        "structure_key",
        feat.getStructureKey());
    // Attribute im Typnamen integriert
    params.put(
        "type_name",
        buildTypeName(feat));
    String filter = feat.getFilter();
    // A missing filter is sent as an empty string and never as null.
    params.put(
        "filter",
        filter == null ? "" : filter);
    params.put("mobile", Boolean.TRUE);
    // readFeatures asks for the fid filter and getFeatureCount does not. When it is asked for, the
    // key is set even if the value is null.
    if (writeFidFilter) {
      params.put(
          "fid_filter",
          feat.getFidFilter());
    }
    return params;
  }

  @Override
  protected Map<String, Object> typeParams(
      FeatureRequest feat) {
    Map<String, Object> param =
        new HashMap<>();
    param.put(
        "module_key",
        feat.getModuleKey());
    param.put(
        "structure_key",
        feat.getStructureKey());
    param.put(
        "type_name",
        feat.getTypeName());
    return param;
  }

  @Override
  protected ServiceRequest<?> countCall(
      Map<String, Object> params) {
    return ServiceRegistry.featureService.invoke(
        "get_count", params);
  }

  @Override
  protected ServiceRequest<FeatureIterator>
      readerCall(
          Map<String, Object> params) {
    return ServiceRegistry.featureService.invoke(
        "get_feature_reader",
        params);
  }

  @Override
  protected ServiceRequest<FeatureSchema>
      typeCall(
          Map<String, Object> params) {
    return ServiceRegistry.featureService.invoke(
        "get_feature_type",
        params);
  }
  
}
