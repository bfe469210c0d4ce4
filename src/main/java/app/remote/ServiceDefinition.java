package app.remote;

import app.layer.LayerException;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 *         {@code ServiceDefinition} beschreibt alle Definitionen eines Services.<br>
 *         Eine Serviceanfrage nimmt die Versionsnummer für die Service-Anfrage und erzeugt eine
 *         {@link ServiceRequest}.
 */
public final class ServiceDefinition {

  /** Standardattribute (leer) */
  public static final Map<String, Object> EMPTY_ATTRIBUTES =
      Collections.emptyMap();

  // -------------------------------------------------------------------------------------------

  private final String name;
  private final Class<?> implClass;
  /** Version */
  private final int version;
  /** Servicemethoden */
  private final Map<String, ServiceMethod> methods =
      new LinkedHashMap<>();

  /**
   * Standardkonstruktor.
   */
  public ServiceDefinition(
      String name,
      int version,
      ServiceMethod[] methods) {
    // This constructor creates a definition with no implementation class.
    this(name, null, version, methods);
  }

  /**
   * Konkreterer Konstruktor. Mit zusätzlicher Implementationsklasse.
   */
  public ServiceDefinition(
      String name,
      Class<?> implClass,
      int version,
      ServiceMethod[] methods) {
    this.name = name;
    this.version = version;
    // The methods array must not be null. Methods with the same name overwrite each other, and the
    // last one wins.
    for (ServiceMethod method : methods) {
      this.methods.put(
          method.getName(), method);
    }
    this.implClass = implClass;
  }

  /**
   * Servicemethode mit Parametern anfragen. Erzeugt eine ServiceRequest.
   * 
   * @param <M>
   * @param methodName Name der Servicemethode
   * @param parameters Parameter
   * @return Serviceanfrage
   * @throws LayerException nicht gefunden
   */
  @SneakyThrows
  @SuppressWarnings("unchecked")
  public <M> ServiceRequest<M> invoke(
      String methodName,
      Map<String, Object> parameters) {
    // Only the method name is looked up. The parameter map is passed on without being checked
    // against the declared parameters.
    ServiceMethod method =
        this.findMethod(methodName);
    // @SneakyThrows lets this checked exception leave the method without being declared.
    if (method == null)
      throw new LayerException(
          ServiceDefinition.class,
          "Method not found");
    return new ServiceRequest<>(
        this, method.getName(),
        parameters);
  }

  /**
   * Sucht Servicemethode nach Namen.
   * 
   * @param name der Servicemethode
   * @return gefundene Definition (kann null sein)
   */
  public ServiceMethod findMethod(String name) {
    return this.methods.get(name);
  }

  /** Name */
  public String getName() {
    return name;
  }

  /** Version */
  public int getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ServiceDefinition) {
      ServiceDefinition definition =
          (ServiceDefinition) obj;
      // Equality uses only the name and version, not the methods or the implementation class. A
      // null name on the argument throws a NullPointerException.
      return definition.getVersion() == this.version
          && definition.getName()
              .equals(this.name);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Consistent with equals because it is built from the same name and version fields, for
    // example 31 * (217 + name.hashCode()) + version.
    return 31 * (217
        + (name != null ? name.hashCode()
            : 0))
        + version;
  }

  @Override
  public String toString() {
    return String.format(
        "Service '%s' (Version: %d, Methods: %s)",
        this.getName(), this.getVersion(),
        this.methods);
  }

}
