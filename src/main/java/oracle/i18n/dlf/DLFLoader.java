package oracle.i18n.dlf;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface DLFLoader {

  /**
   * Open the connection with the target database.
   *
   * @param url jdbc url
   * @param user database user
   * @param password database password
   */
  public void open(String url, String user, String password) throws Exception;

  /** Open the connection with the target database.
   *
   * @param con a Connection
   */
  public void open(Connection con);

  /**
   * Disconnect the connection established by open() method
   */
  public void close() throws SQLException;

  /**
   * Load a dlf file
   *
   * @param url dlf file name
   * @return the number of loaded data actually
   */
  public int load(String url) throws Exception;

  /**
   * Load a dlf file
   *
   * @param source a InputStream
   * @return the number of loaded data actually
   */
  public int load(InputStream source) throws Exception;

  /**
   * Load a dlf file
   *
   * @param source a Reader
   * @return the number of loaded data actually
   */
  public int load(Reader source) throws Exception;

  /**
   * Load a dlf file
   *
   * @param source a URL
   * @return the number of loaded data actually
   */
  public int load(URL source) throws Exception;

  /**
   * Write dlf file contents of specified table.
   *
   * @param table_name table name
   * @param writer BufferedWriter
   */
  public void unload(String table_name, Writer writer) throws Exception;

  /**
   * Write dlf file contents of specified table.
   *
   * @param table_name table name
   * @param columns specifies output columns. First element of array must be lookup-key value 
   * @param writer BufferedWriter
   */
  public void unload(String table_name, String[] columns, Writer writer) throws Exception;

  /**
   * Write dlf file contents of specified table. Conditions by where clause
   *
   * @param table_name table name
   * @param columns specifies output columns. First element of array must be primary key. If it is null, every column will be exported 
   * @param whereClause optional where cluase that places after the WHERE keyword
   * @param writer BufferedWriter
   */
  public void unload(String table_name, String[] columns, String whereClause, Writer writer) throws Exception;

  /**
   * Write XLIFF file contents of specified table. only translatable columns data will be extracted
   *
   * @param table_name table name
   * @param writer BufferedWriter
   */
  public void unload(String table_name, Writer writer, boolean xliff) throws Exception;

  /**
   * Write XLIFF file contents of specified table. only translatable columns data will be extracted
   * Column which corresponds a column in target table will be extracted.
   *
   * @param table_name table name
   * @param columns specifies output columns. First element of array must be Non-translatable primary key. If it is null, every column will be exported 
   * @param writer BufferedWriter
   */
  public void unload(String table_name, String[] columns, Writer writer, boolean xliff) throws Exception;
  
  /**
   * Write XLIFF file contents of specified table. only translatable columns data will be extracted
   * Data which corresponds Column and where clause will be extracted.
   *
   * @param table_name table name
   * @param columns specifies output columns. First element of array must be Non-translatable primary key. If it is null, every column will be exported 
   * @param whereClause optional where cluase that places after the WHERE keyword
   * @param writer BufferedWriter
   */
  public void unload(String table_name, String[] columns, String whereClause, Writer writer, boolean xliff) throws Exception;
  /**
   * Validate a target dlf file
   *
   * @param url DLF file name
   * @return true if validation is successful, false otherwise.
   */
  public boolean validate(String url) throws Exception;

  /**
   * Validate a target dlf file
   *
   * @param url a URL of dlf file
   * @return true if validation is successful, false otherwise.
   */
  public boolean validate(URL url) throws Exception;

  /**
   * Set the data loading mode.
   *
   * @param mode loading mode
   */
  public void setLoadingMode(LoadingMode mode) throws IllegalArgumentException;

  /**
   * Set lang_tag normalizing type.
   *
   * @param tag normalizing type
   */
  public void setNormalizeLangTag(LangTag tag) throws IllegalArgumentException;

  /**
   * Set preserve_space support.
   *
   * @param enable preserve_space support
   */
  public void setPreserveWhitespace(boolean enable);

  /**
   * Set the scope of duplicate check in the DLF file if duplicate check mode is enabled.
   * If the duplicate check scope is set as full-scope then lookup-key and
   * language pairs will be checked independent from lookup-key of Root
   *
   * @param enable
   */
  public void setDuplicateFullScope(boolean enable);

  /**
   * Duplicate data will be logged.
   *
   * @param enable
   */
  public void setReportDuplicate(boolean enable);

  /**
   * Loded data will be logged with its column name and value.
   * If reportLookupKeys is set true, Lookup Keys will be logged.
   *
   * @param enable
   */
  public void setReportFullData(boolean enable);

  /**
   * Set Lookup-key logging.
   *
   * @param enable
   */
  public void setReportLookupKeys(boolean enable);

  /**
   * Generate a loader trace file
   *
   * @param enable
   */
  public void setTraceLog(boolean enable);

  /**
   * Set trace log file logs user's data to parse
   *
   * @param enable
   */
  public void setTraceData(boolean enable);

  /**
   * Set loader trace file path
   *
   * @param tracefile
   */
  public void setTraceLogFile(String tracefile);

  /**
   * Simulate the data loading
   *
   * @param enable
   */
  public void setSimulateMode(boolean enable);

  /**
   * Set NString column data
   *
   * @param enable
   */
  public void setForceNString(boolean enable);

  /**
   * Set NString column list
   *
   * @param col
   */
  public void setForceNString(String[] col);

  /**
   * Quotation mark change to quote
   */
  public void setQuotationMarkQuote(boolean enable);

  /**
   * Apostrophe change to quote
   */
  public void setApostropheQuote(boolean enable);

  /**
   * Grave accent change to quote
   */
  public void setGraveAccentQuote(boolean enable);


  /**
   * Get the number of duplicated data in the DLF file if duplicate report mode is enabled.
   *
   * @return the number of duplicated data in the DLF file
   */
  public int getFileDuplicateCount();

  /**
   * Get the number of duplicated data in the database if duplicate report mode is enabled.
   *
   * @return the number of duplicated data in the database
   */
  public int getDuplicateCount();

  /**
   * Get the duplicated data in the DLF file if duplicate report mode is enabled.
   *
   * @return duplicated data in the DLF file
   */
  public List<Properties> getFileDuplicates();

  /**
   * Get the duplicated data in the database if duplicate report mode is enabled.
   *
   * @return duplicated data in the database
   */
  public Map<Properties, Properties> getDuplicates();

  /**
   * Output duplication log if duplicate report mode is enabled.
   *
   * @param writer
   */
  public void writeDuplicateLog(Writer writer) throws IOException;

  /**
   * Get loded data with its column name and value.
   *
   * @return loaded data
   */
  public List<Properties> getLoadedData();

  /**
   * Output loded data with its column name and value to the specified file.
   * If reportLookupKeys is set true, Lookup Keys will be logged.
   */
  public void writeLoadedDataLog(Writer writer) throws IOException;


}
