package oracle.i18n.dlf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

class DLFLoaderImpl implements DLFLoader {

  private SAXParserFactory m_factory;
  private SAXParser m_parser;
  private DefaultHandler m_handler;
  private DatabaseHandler m_dbhandler;
  private Connection m_con;
  private Options m_options;
  private boolean m_internal_connection = false;
  private SAXXMLFilter m_filter;
  private TransformerFactory m_transfactory;
  private Transformer m_transformer;
  private Source m_source;
  private Result m_result;
  private String m_load_source;
  /** One per loader, as SimpleDateFormat is not thread-safe. */
  private final SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

  public DLFLoaderImpl() {
    m_options = new Options();
  }

  public DLFLoaderImpl(Options a_options) {
    m_options = a_options;
  }


  /**
   * Open the connection with the target database.
   *
   * @param url jdbc url
   * @param user database user
   * @param password database password
   */
  public void open(String url, String user, String password) throws Exception {
    if ( m_con == null ) {
      m_con = DatabaseHandler.getConnection(url, user, password);
    }

    if ( m_con != null ) {
      m_internal_connection = true;
    }
  }

  /** Open the connection with the target database.
   *
   * @param con a Connection
   */
  public void open(Connection con) {
    if ( this.m_con == null ) {
      this.m_con = con;
    }
  }

  public void setConnection(Connection a_con) {
    this.m_con = a_con;
  }

  public Connection getConnection() {
    return m_con;
  }

  /**
   * Disconnect the connection established by open() method
   */
  public void close() throws SQLException {
    if ( m_con != null ) {
      if ( m_con.getAutoCommit() == false ) {
        m_con.commit();
      }

      if ( m_internal_connection ) {
        m_con.close();
      }

      m_con = null;
      m_internal_connection = false;
    }
  }

  /**
   * Load a dlf file
   *
   * @param source a InputSource
   * @return the number of loaded data actually
   */
  public int load(InputSource source) throws Exception {
    if ( m_con == null || m_con.isClosed() == true ) {
      throw new RuntimeException("CONNECTION INVALID");
    }

    try {
      m_factory = SAXParserFactory.newInstance();
      m_factory.setNamespaceAware(true);
      m_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      m_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      m_parser = m_factory.newSAXParser();
      m_options.init();
      m_dbhandler = new DatabaseHandler(m_con, m_options);
      m_handler = new SAXHandler(m_dbhandler);
      m_parser.parse(source, m_handler);
      // trace log
      if ( m_options.is(Options.TRACE_LOG) ) {
        m_dbhandler.getTraceWriter().write("COMPLETE," + m_sdf.format(new Date())
            + "," + m_load_source
            + "," + "Number of Load Data," + m_dbhandler.getUploadCount()
            + "," + "Total Load Time," + Long.toString(m_dbhandler.getTotalTime())
            + "," + "Total Query Time," + Long.toString(m_dbhandler.getTotalQueryTime())
            + "," + "Total File Parse Time," + Long.toString(m_dbhandler.getTotalTime() - m_dbhandler.getTotalQueryTime())
            + "," + "Average Load Time," + Long.toString((m_dbhandler.getUploadCount() == 0 ? 0L : m_dbhandler.getTotalTime()/m_dbhandler.getUploadCount()))
            + "," + "Average Query Time," + Long.toString((m_dbhandler.getUploadCount() == 0 ? 0L : m_dbhandler.getTotalQueryTime()/m_dbhandler.getUploadCount()))
            + "," + "Average File Parse Time," + Long.toString((m_dbhandler.getUploadCount() == 0 ? 0L : (m_dbhandler.getTotalTime() - m_dbhandler.getTotalQueryTime())/m_dbhandler.getUploadCount()))
            + "\n");
        m_dbhandler.getTraceWriter().flush();
      }
    } catch (SAXException e) {
      if ( e.getException() instanceof ArrayIndexOutOfBoundsException
          || e.getException() instanceof SQLException && e.getMessage().contains("ORA-01461") ) {
        String msg = "LOADING FAILURE: Exception found in loading the dlf file "+ m_load_source;
        throw new RuntimeException(msg);
      } else if ( e.getException() != null ) {
        throw e.getException();
      } else {
        throw e;
      }
    }

    return m_dbhandler.getUploadCount();
  }

  /**
   * Load a dlf file
   *
   * @param url dlf file name
   * @return the number of loaded data actually
   */
  public int load(String url) throws Exception {
    InputSource source = new InputSource(new FileInputStream(new File(url)));
    m_load_source = url;

    return load(source);
  }

  /**
   * Load a dlf file
   *
   * @param source a InputStream
   * @return the number of loaded data actually
   */
  public int load(InputStream source) throws Exception {
    InputSource is = new InputSource(source);
    m_load_source = source.toString();

    return load(is);
  }

  /**
   * Load a dlf file
   *
   * @param source a Reader
   * @return the number of loaded data actually
   */
  public int load(Reader source) throws Exception {
    InputSource is = new InputSource(source);
    m_load_source = source.toString();

    return load(is);
  }

  /**
   * Load a dlf file
   *
   * @param source a URL
   * @return the number of loaded data actually
   */
  public int load(URL source) throws Exception {
    InputSource is = new InputSource(source.openConnection().getInputStream());
    m_load_source = source.toString();

    return load(is);
  }

  /**
   * Write XLIFF file contents of specified table.
   *
   * @param table_name table name
   * @param writer BufferedWriter
   */
  public void unload(String table_name, Writer writer, boolean xliff) throws Exception {
    if ( xliff == true ) {
      m_options.set(Options.XLIFF_UNLOAD, true);
    }
    unload(table_name, writer);
  }

  /**
   * Write dlf file contents of specified table.
   *
   * @param table_name table name
   * @param writer BufferedWriter
   */
  public void unload(String table_name, Writer writer) throws Exception {
    unload(table_name, "select * from " + table_name, writer);
  }

  /**
   * Write XLIFF file contents of specified table.
   *
   * @param table_name table name
   * @param columns specifies output columns. First element of array must be primary key. If it is null, every column will be exported
   * @param writer BufferedWriter
   */
  public void unload(String table_name, String[] columns, Writer writer, boolean xliff) throws Exception {
    if ( xliff == true ) {
      m_options.set(Options.XLIFF_UNLOAD, true);
    }
    unload(table_name, columns, writer);
  }

  /**
   * Write dlf file contents of specified table.
   *
   * @param table_name table name
   * @param columns specifies output columns. First element of array must be lookup-key value
   * @param writer BufferedWriter
   */
  public void unload(String table_name, String[] columns, Writer writer) throws Exception {
    unload(table_name, columns, null, writer);
  }

  public void unload(String table_name, String[] columns, String whereClause, Writer writer, boolean xliff) throws Exception {
    if ( xliff == true ) {
      m_options.set(Options.XLIFF_UNLOAD, true);
    }
   unload(table_name, columns, whereClause, writer) ;
  }

  /**
   * Write dlf file contents of specified table.
   *
   * @param table_name table name
   * @param columns specifies output columns. First element of array must be primary key. If it is null, every column will be exported
   * @param whereClause optional where cluase that places after the WHERE keyword
   * @param writer BufferedWriter
   */
  public void unload(String table_name, String[] columns, String whereClause, Writer writer) throws Exception {
    StringBuffer sb = new StringBuffer("select ");
    if ( columns == null ) {
      columns = new String[] { "*" };
    }

    sb.append(columns[0]);
    for ( int i = 1; i < columns.length; i++ ) {
      sb.append(", ");
      sb.append(columns[i]);
    }

    sb.append(" from ");
    sb.append(table_name);

    if ( whereClause != null ) {
      sb.append(" where ");
      sb.append(whereClause);
    }

    unload(table_name, sb.toString(), writer);
  }

  private void unload(String table_name, String query, Writer writer) throws Exception {
    if ( m_con == null || m_con.isClosed() == true ) {
      throw new RuntimeException("CONNECTION INVALID");
    }

    try {
      m_options.init();
      m_options.set(table_name.replaceAll("^[\"|'|`]","").replaceAll("[\"|'|`]$",""), query);
      m_dbhandler = new DatabaseHandler(m_con, m_options);
      m_filter = new SAXXMLFilter(XMLReaderFactory.createXMLReader(), m_dbhandler);
      m_transfactory = TransformerFactory.newInstance();
      m_transformer = m_transfactory.newTransformer();

      if ( m_options.is(Options.XLIFF_UNLOAD) ) {
        m_source = new SAXSource(m_filter, new InputSource(new StringReader("<?xml version=\"1.0\" ?>" + 
            "<xliff version='1.2' xml:lang=\"en\" xmlns='urn:oasis:names:tc:xliff:document:1.2' xmlns:dlf='http://www.oracle.com/i18n/dlf/1'>" +
            "<file original='dlfunloader.xlf' source-language='en' target-language='en' datatype='x-oracle-dlf'>" +
            "<dlf:table><dlf:lookup-key/><dlf:columns/></dlf:table>" +
            "<body></body></file></xliff>")));
      } else {
        m_source = new SAXSource(m_filter, new InputSource(new StringReader("<?xml version=\"1.0\" ?>" +
          "<table><lookup-key/><columns/><dataset/></table>")));
      }
      m_result = new StreamResult(writer);

      m_transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      m_transformer.transform(m_source, m_result);
    } catch (SAXException e) {
      if ( e.getException() != null ) {
        throw e.getException();
      } else {
        throw e;
      }
    }
  }

  /**
   * Validate a target dlf file
   *
   * @param url DLF file name
   * @return true if validation is successful, false otherwise.
   */
  public boolean validate(String url) throws Exception {
    InputSource source = new InputSource(new FileInputStream(new File(url)));

    return validate(source);
  }

  /**
   * Validate a target dlf file
   *
   * @param url a URL of dlf file
   * @return true if validation is successful, false otherwise.
   */
  public boolean validate(URL url) throws Exception {
    InputSource source = new InputSource(url.openConnection().getInputStream());

    return validate(source);
  }

  public boolean validate(InputSource source) throws Exception {
    try {
      SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
      InputStream sr_xml = ClassLoader.getSystemResourceAsStream("oracle/i18n/dlf/xml.xsd");
      InputStream sr_dlf = ClassLoader.getSystemResourceAsStream("oracle/i18n/dlf/dlf.xsd");
      Schema schema = factory.newSchema( new StreamSource[] { new StreamSource(sr_xml), new StreamSource(sr_dlf) });
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setSchema(schema);
      XMLReader reader = spf.newSAXParser().getXMLReader();

      XMLSchemaErr err = new XMLSchemaErr();
      reader.setErrorHandler(err);
      reader.parse(source);

      return err.getResult();
    } catch (SAXException e) {
      if ( e.getException() != null ) {
        throw e.getException();
      } else {
        throw e;
      }
    }
  }

  /**
   * Set preserve_space support.
   *
   * @param a_preserve_space preserve_space support
   */
  public void setPreserveWhitespace(boolean a_preserve_space) {
    m_options.set(Options.PRESERVE_WHITESPACE, a_preserve_space);
  }

  /**
   * Set the data loading mode.
   *
   * @param a_mode loading mode
   */
  public void setLoadingMode(LoadingMode a_mode) throws IllegalArgumentException {
    m_options.set(a_mode);
  }

  /**
   * Set lang_tag normalizing type.
   *
   * @param a_tag normalizing type
   */
  public void setNormalizeLangTag(LangTag a_tag) throws IllegalArgumentException {
    m_options.set(a_tag);
  }

  /**
   * Set the scope of duplicate check in the DLF file if duplicate check mode is enabled.
   * If the duplicate check scope is set as full-scope then lookup-key and
   * language pairs will be checked independent from lookup-key of Root
   *
   * @param enable
   */
  public void setDuplicateFullScope(boolean enable) {
    m_options.set(Options.DUPLICATE_FULLSCOPE, enable);
  }

  /**
   * Duplicate data will be logged.
   *
   * @param enable
   */
  public void setReportDuplicate(boolean enable) {
    m_options.set(Options.REPORT_DUPLICATE, enable);
  }

  /**
   * Loded data will be written to the specified destination.
   * If reportLookupKeys is set true, Lookup Keys will be logged.
   *
   * @param enable TRUE if log the loaded data
   */
  public void setReportFullData(boolean enable) {
    m_options.set(Options.REPORT_FULLDATA, enable);
  }

  /**
   * Set Lookup-key logging.
   *
   * @param enable TRUE if lookup-key will be logged
   */
  public void setReportLookupKeys(boolean enable) {
    m_options.set(Options.REPORT_LOOKUPKEYS, enable);
  }

  /**
   * Trace log will be written to the specified destination.
   *
   * @param enable TRUE if the trace log will be written
   */
  public void setTraceLog(boolean enable) {
    m_options.set(Options.TRACE_LOG, enable);
    m_options.set(Options.TRACE_NO_DATA, true);
  }

  /**
   * Trace data will be written to the specified destination.
   *
   * @param enable TRUE if the trace log will be written
   */
  public void setTraceData(boolean enable) {
    m_options.set(Options.TRACE_LOG, enable);
    m_options.set(Options.TRACE_NO_DATA, false);
  }

  /**
   * Set loader trace file path
   */
  public void setTraceLogFile(String tracefile) {
    m_options.setTraceLogFile(tracefile);
  }

  /**
   * Simulate Mode
   *
   * @param enable TRUE if the loader runs with simulate mode
   */
  public void setSimulateMode(boolean enable) {
     m_options.set(Options.SIMULATE_MODE, enable);
  }

  /**
   * NString support mode
   *
   * @param enable TRUE if the loader supports NString
   */
  public void setForceNString(boolean enable) {
     m_options.set(Options.FORCE_NSTRING, enable);
  }

  /**
   * Set NString column list
   *
   * @param col
   */
  public void setForceNString(String[] col) {
	  m_options.set(col);
  }

  /**
   * Quotation mark change to quote
   */
  public void setQuotationMarkQuote(boolean enable) {
    m_options.set(Options.QUOTATIONMARK_QUOTE, enable);
  }

  /**
   * Apostrophe change to quote
   */
  public void setApostropheQuote(boolean enable) {
    m_options.set(Options.APOSTROPHE_QUOTE, enable);
  }

  /**
   * Grave accent change to quote
   */
  public void setGraveAccentQuote(boolean enable) {
    m_options.set(Options.GRAVEACCENT_QUOTE, enable);
  }

  /**
   * Get the number of duplicated data in the DLF file.
   *
   * @return the number of duplicated data in the DLF file
   */
  public int getFileDuplicateCount() {
    if ( m_dbhandler == null ) {
      return 0;
    }

    return m_dbhandler.getFileDuplicateCount();
  }

  /**
   * Get the number of duplicated data in the database if duplicate report mode is enabled.
   *
   * @return the number of duplicated data in the database
   */
  public int getDuplicateCount() {
    if ( m_dbhandler == null ) {
      return 0;
    }

    if ( m_options.is(Options.SIMULATE_MODE) ) {
      return m_dbhandler.getDuplicateCount();
    } else if ( m_options.getLoadingMode() == LoadingMode.UPDATE_DUPLICATES ) {
      return m_dbhandler.getUpdateCount() - m_dbhandler.getFileDuplicateCount();
    } else if ( m_options.getLoadingMode() == LoadingMode.SKIP_DUPLICATES ) {
      return m_dbhandler.getSkipCount() - m_dbhandler.getFileDuplicateCount();
    } else if ( m_options.getLoadingMode() == LoadingMode.DELETE_DUPLICATES ) {
      return m_dbhandler.getDeleteCount() - m_dbhandler.getFileDuplicateCount();
    }

    return 0;
  }

  /**
   * Get the duplicated data in the DLF file.
   *
   * @return duplicated data in the DLF file
   */
  public List<Properties> getFileDuplicates() {
    if ( m_dbhandler == null ) {
      return null;
    }

    return m_dbhandler.getFileDuplicates();
  }

  /**
   * Get the duplicated data in the database if duplicate report mode is enabled.
   *
   * @return duplicated data in the database
   */
  public Map<Properties,Properties> getDuplicates() {
    if ( m_dbhandler == null ) {
      return null;
    }

    return m_dbhandler.getDuplicates();
  }

  /**
   * Output duplication log if duplicate report mode is enabled.
   *
   * @param writer
   */
  public void writeDuplicateLog(Writer writer) throws IOException {
    if ( m_options.is(Options.REPORT_DUPLICATE) == false || m_dbhandler == null ) {
      writer.flush();
      return;
    }

    Iterator<Properties> i;
    Properties data;
    PrintWriter pw;
    int count = 0;

    if ( m_options.is(Options.DUPLICATE_FULLSCOPE) && getFileDuplicateCount() != 0 ) {
      List<Properties> duplicates = getFileDuplicates();
      writer.write("DETECTED DLF FILE DUPLICATE " + getFileDuplicateCount() + " DATA\n");
      pw = new PrintWriter(writer);
      for ( i = duplicates.iterator(); i.hasNext(); ) {
        writer.write("DATA " + ++count + "\n");
        data = i.next();
        data.list(pw);
        writer.write("\n");
      }
    }
    if ( getDuplicateCount() != 0 ) {
      Map<Properties,Properties> duplicates = getDuplicates();
      writer.write("DETECTED DUPLICATE " + getDuplicateCount() + " DATA\n");
      pw = new PrintWriter(writer);
      count = 0;
      for ( i = duplicates.keySet().iterator(); i.hasNext(); ) {
        Properties orig = i.next();
        writer.write("DATABASE DATA " + ++count + "\n");
        orig.list(pw);
        writer.write("\n");
        writer.write("DLF FILE DATA " + count + "\n");
        orig = duplicates.get(orig);
        orig.list(pw);
        writer.write("\n");
      }
    }

    writer.flush();
  }

  public List<Properties> getLoadedData() {
    if ( m_dbhandler == null ) {
      return null;
    }

    return m_dbhandler.getLoadedData();
  }

  /**
   * Output loded data with its column name and value to the specified file.
   * If reportLookupKeys is set true, Lookup Keys will be logged.
   */
  public void writeLoadedDataLog(Writer writer) throws IOException {
    if ( (m_options.is(Options.REPORT_FULLDATA) || m_options.is(Options.REPORT_LOOKUPKEYS)) == false || m_dbhandler == null ) {
      writer.flush();
      return;
    }

    List<Properties> loaded = getLoadedData();
    Iterator<Properties> i;
    PrintWriter pw;
    int count = 0;

    writer.write("LOADED DATA\n");

    pw = new PrintWriter(writer);
    for ( i = loaded.iterator(); i.hasNext(); ) {
      writer.write("DATA " + ++count + "\n");
      i.next().list(pw);
      writer.write("\n");
    }

    writer.flush();
  }
}
