package oracle.i18n.dlf;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects parse problems: errors and fatal errors set m_result to false, warnings are only
 * printed, so getResult stays true when only warnings occurred.
 */
class XMLSchemaErr implements ErrorHandler
{
  boolean m_result;

  /**
   * <b>API</b>: Creates a handler whose result starts as successful.
   */
  XMLSchemaErr()
  {
    m_result = true;
  }

  /**
   * <b>API</b>: Handles error.
   * @param e type SAXParseException.
   */
  @Override
  public void fatalError(SAXParseException e)
  {
    System.err.println("Fatal Error: "+e.getLineNumber()+" line.");
    System.err.println(e.getMessage());
    m_result = false;
  }

  /**
   * <b>API</b>: Handles not fatal error.
   * @param e type SAXParseException.
   */
  @Override
  public void error(SAXParseException e)
  {
    System.err.println("Error: "+e.getLineNumber()+" line.");
    System.err.println(e.getMessage());
    m_result = false;
  }

  /**
   * <b>API</b>: Handles warning.
   * @param e type SAXParseException.
   */
  @Override
  public void warning(SAXParseException e)
  {
    System.err.println("Warning: "+e.getLineNumber()+" line.");
    System.err.println(e.getMessage());
  }

  /**
   * <b>API</b>: Returns m_result.
   * @return m_result type boolean.
   */
  public boolean getResult()
  {
    return m_result;
  }
}
