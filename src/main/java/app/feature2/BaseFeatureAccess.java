package app.feature2;

import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import logging.Logger;
import app.net.status.SessionClient;
import app.remote.ServiceRequest;
import app.remote.read.CallbackReadOptions;
import app.remote.read.FeatureTypeReader;
import app.remote.read.ImportHandler;
import app.task2.CancelToken;

import java.util.Map;

/**
 *
 *         Basisklasse für abstrahierte Featurse-Kommandos
 */
public abstract class BaseFeatureAccess {

  /**
   * Erzeugt einen typname mit optionaler attributliste
   */
  protected String buildTypeName(FeatureRequest feat) {
    // Result is the type name, followed by "|" and the joined attributes when present. With type
    // "roads" and attributes {"a","b"} this gives "roads|a|b". With no attributes joinAttributes
    // returns "", and then the separator is left out: "roads".
    StringBuilder sb = new StringBuilder();
    sb.append(feat.getTypeName());
    String attributes = joinAttributes(feat);
    if (!attributes.isEmpty()) {
      sb.append("|");
      sb.append(attributes);
    }
    return sb.toString();
  }

  /**
   * Joins the attributes with "|" and no separator at either end. A null array gives "", and an
   * empty array also gives "".
   */
  protected String joinAttributes(FeatureRequest feat) {
    StringBuilder sb = new StringBuilder();
    String[] attrs = feat.getAttributes();
    if (attrs == null)
      return "";
    for (int i = 0; i < attrs.length; i++) {
      if (i > 0) {
        sb.append("|");
      }
      sb.append(attrs[i]);
    }
    return sb.toString();
  }

  /**
   * Reader-parameter
   * 
   * @param withFidFilter fid_filter mitschicken
   */
  protected abstract Map<String, Object> readerParams(
      FeatureRequest feat,
      boolean withFidFilter);

  /**
   * Callparameter zur Abfrage der FeatureType
   */
  protected abstract Map<String, Object> typeParams(
      FeatureRequest feat);

  /**
   * Anzahl eines Features
   * 
   * @return Anzahl oder -1 bei Fehler
   */
  public int getFeatureCount(
      SessionClient sess,
      FeatureRequest feat) {
    Map<String, Object> params = readerParams(feat, false);
    // Stays -1 when the call or the cast fails, so callers cannot tell an error apart from a
    // missing count.
    int ret = -1;
    try {
      ServiceRequest<?> request = countCall(params);
      // The cast fails with a ClassCastException when the count service returns something other
      // than an Integer. It fails with a NullPointerException on unboxing when the result is null.
      // Both cases are caught below.
      ret = (Integer) sess
          .executeWithRelogin(request)
          .getResult();
    } catch (Exception ex) {
      // The error is only logged and not rethrown, so -1 is the only signal the caller gets.
      Logger.error(
          "getFeatureCount for "
              + feat.getKey() + " "
              + feat.getTypeName()
              + ": " + ex.getMessage());
    }
    return ret;
  }

  /**
   * FeatureType abfragen
   */
  public FeatureSchema getFeatureType(
      SessionClient sess,
      FeatureRequest feat) {
    Map<String, Object> param = typeParams(feat);
    ServiceRequest<FeatureSchema> request =
        typeCall(param);
    // The reader has to be set before the request is executed, because the reader decides how the
    // response is parsed into the schema.
    request.setReader(new FeatureTypeReader());
    sess.executeWithRelogin(request);
    return request.getResult();
  }

  /**
   * Featurename aus Featuretype
   * 
   * @return Name oder null, wenn kein Index vorhanden
   */
  public String getFeatureName(
      SessionClient sess,
      FeatureRequest feat) {
    FeatureSchema type = 
        getFeatureType(sess, feat);
    // A negative index means the schema has no geometry column, so null is returned instead of a
    // name.
    int idx = type.getGeometryIndex();
    return idx >= 0 ? type.getName(idx) : null;
  }

  /**
   * ServiceRequest für getFeatureCount()
   */
  protected abstract ServiceRequest<?> countCall(
      Map<String, Object> params);

  /**
   * ServiceRequest für readFeatures()
   */
  protected abstract ServiceRequest<FeatureIterator> readerCall(
      Map<String, Object> params);

  /**
   * ServiceRequest für getFeatureType()
   */
  protected abstract ServiceRequest<FeatureSchema> typeCall(
      Map<String, Object> params);

  /**
   * FeatureReader aus Service
   */
  public FeatureIterator readFeatures(
      SessionClient sess,
      FeatureRequest feat,
      CancelToken cancel) {
    // Delegates to the callback variant with no import handler.
    return readFeaturesWithCallback(
        sess, feat, cancel, null);
  }

  /**
   * FeatureReader aus Service mit Callback
   */
  public FeatureIterator readFeaturesWithCallback(
      SessionClient sess,
      FeatureRequest feat,
      CancelToken cancel,
      ImportHandler mon) {
    // Reading features includes fid_filter, while counting passes false and leaves it out.
    Map<String, Object> params = readerParams(feat, true);
    ServiceRequest<FeatureIterator> request =
        readerCall(params);
    // The cancel token travels in the read options, so cancelling can only take effect once the
    // request is executing.
    CallbackReadOptions opts = new CallbackReadOptions(cancel);
    opts.setImportHandler(mon);
    request.setReader(opts);
    sess.executeWithRelogin(request);
    return request.getResult();
  }

}
