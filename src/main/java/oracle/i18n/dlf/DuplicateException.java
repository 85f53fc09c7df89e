/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package oracle.i18n.dlf;

public class DuplicateException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DuplicateException() {
    super();
  }
  public DuplicateException(String message) {
    super(message);
  }
}
