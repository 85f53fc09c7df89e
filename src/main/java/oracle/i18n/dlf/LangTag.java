/*
 * Case forms for normalizing language tags; NONE leaves tags unchanged.
 */
package oracle.i18n.dlf;

public enum LangTag {
  NONE,
  STANDARD,
  UPPERCASE,
  LOWERCASE
}
