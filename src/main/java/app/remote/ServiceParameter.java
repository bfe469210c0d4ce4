package app.remote;

/**
 * 
 *         {@code ServiceParameter} beschreibt einen Servicemethoden-Parameter. Dieser besteht
 *         aus Name, Typ und Wert.
 */
public final class ServiceParameter {

  /** Standardtyp */
  public static final Class<Object> DEFAULT_TYPE =
      Object.class;

  private final String name;
  private final Class<? extends Object> type;
  /** Wert, wird nicht ausgelesen */
  @SuppressWarnings("unused")
  private final Object value;

  /**
   * Standardkonstruktor mit Namen und Typ.
   */
  public ServiceParameter(
      String name,
      Class<?> type) {
    this(name, type, null);
  }

  /**
   * Konkreterer Konstruktor mit Namen, Typ und Wert.
   */
  public ServiceParameter(
      String name,
      Class<?> type,
      Object value) {
    this.name = name;
    // A null type falls back to Object.class, so getType never returns null.
    this.type = type == null ? DEFAULT_TYPE
        : type;
    this.value = value;
  }

  /** Name */
  public String getName() {
    return name;
  }

  /** Typ */
  public Class<?> getType() {
    return type;
  }

  @Override
  public String toString() {
    return String.format(
        "Parameter: '%s' (%s)",
        this.getName(), this.getType());
  }

}
