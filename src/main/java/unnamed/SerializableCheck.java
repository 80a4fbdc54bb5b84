/*
 * Static initializer builds an InternalErrors and tests whether it is Serializable.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableCheck {
  static {
    Object internalErrors = new InternalErrors(1);
    boolean areSerializable = internalErrors instanceof Serializable;
  }
}
