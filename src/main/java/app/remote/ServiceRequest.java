/*
 * Holds one call to a named method of a ServiceDefinition: a private copy of its arguments, an
 * untyped result slot and an optional ResponseParser that turns an InputStream result into a T.
 */
package app.remote;

import app.layer.LayerException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ServiceRequest<T> {
   
   private final String name;
   private final ServiceDefinition service;
   private final Map<String, Object> params = new HashMap<>();
   private Object result = null;
   private String description = null;
   private ResponseParser<T> reader = null;
   
   /**
    * Copies the caller's map, so later changes to it don't reach the request; a null map makes
    * putAll throw NullPointerException.
    */
   ServiceRequest(final ServiceDefinition service, final String name, final Map<String, Object> params) {
      this.service = service;
      this.name = name;
      this.params.clear();
      this.params.putAll(params);
   }
   
   public String getName() {
      return this.name;
   }
   
   /**
    * Returns a fresh copy, so callers cannot alter the stored arguments.
    */
   public Map<String, Object> getParams() {
      Map<String, Object> map = new HashMap<>();
      map.putAll(this.params);
      return map;
   }
   
   public T getResult() {
      return (T) this.result;
   }

   public ServiceDefinition getService() {
      return this.service;
   }
   
   public String getServiceName() {
      return this.service.getName();
   }
   
   public boolean hasReader() {
      return this.reader != null;
   }
   
   // Replaces the raw response stream held in result with the parsed value.
   public void readResult() throws LayerException {
      // Needs a reader (see hasReader) and an InputStream result, otherwise NullPointerException
      // or ClassCastException.
      this.result = this.reader.parse((InputStream) this.result);
   }
   
   public void setResult(final Object result) {
      this.result = result;
   }
   
   public void setReader(final ResponseParser<T> reader) {
      this.reader = reader;
   }
   
}
