/*
 * Describes one service method: its name, its parameters keyed by name, how the request is sent
 * and what form the answer takes. ServiceDefinition indexes these by name and checks that a method
 * exists before it builds a ServiceRequest.
 */
package app.remote;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 *         Eine {@code ServiceMethod} beschreibt eine Servicemethode.<br>
 *         Eine Methode besteht aus einem Namen und aus verschiedenen Parametern.
 */
public final class ServiceMethod {

  /**
   * Art der Anfrage
   * 
   */
  public static enum RequestType {
    HTTP_POST_REQUEST,
    HTTP_MULTIPART_REQUEST,
    HTTP_UNKNOWN_REQUEST;
  }

  /**
   * Art des Rückgabeformats
   * 
   */
  public static enum ReturnType {
    /** Objekt */
    RETURN_OBJECT,
    /** Stream */
    RETURN_STREAM,
    RETURN_UNKNOWN;
  }

  // ---------------------------------------------------------------------------------

  private final String name;
  /**
   * Insertion order is kept, so toString lists the parameters in the order they were given.
   */
  private final Map<String, ServiceParameter> parameters =
      new LinkedHashMap<>();
  private final RequestType requestType;
  private final ReturnType returnType;

  /**
   * Standardkonstruktor
   */
  public ServiceMethod(
      String name,
      ServiceParameter[] params,
      RequestType requestType,
      ReturnType returnType) {
    // A null array gives a method with no parameters. If two parameters share a name, the last one
    // wins but keeps the first one's position.
    if (params != null) {
      for (ServiceParameter sp : params) {
        parameters.put(sp.getName(), sp);
      }
    }
    this.name = name;
    this.requestType = requestType;
    this.returnType = returnType;
  }

  /** Art der Anfrage */
  public RequestType getRequestType() {
    return this.requestType;
  }

  /** Name */
  public String getName() {
    return name;
  }

  /** Parameter */
  public ServiceParameter getParameter(
      String name) {
    // Returns null for a name that was not declared.
    return parameters.get(name);
  }

  /** Art des Rückgabeformats */
  public ReturnType getReturnType() {
    return this.returnType;
  }

  @Override
  public String toString() {
    return String.format(
        "Method: '%s', Parameters: %s",
        this.getName(), this.parameters);
  }

}
