package java.util;

/**
 * The client's java.util.UUID (GWT does not emulate it): a UUID read from and written as its
 * string form, as the shared ids use it.
 */
public final class UUID {

  private final String _value;

  private UUID(final String value) {
    _value = value;
  }

  public static UUID fromString(final String name) {
    // Groups may be shorter than canonical, so "1-2-3-4-5" passes. No padding is added, so it
    // differs from the padded form.
    if (name == null || !name.matches("[0-9a-fA-F]{1,8}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,12}")) {
      throw new IllegalArgumentException("Invalid UUID string: " + name);
    }
    // Lower case makes equals and hashCode ignore letter case.
    return new UUID(name.toLowerCase());
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof UUID && ((UUID) other)._value.equals(_value);
  }

  @Override
  public int hashCode() {
    return _value.hashCode();
  }

  @Override
  public String toString() {
    return _value;
  }
}
