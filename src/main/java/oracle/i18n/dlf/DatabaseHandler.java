package oracle.i18n.dlf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * DatabaseHandler handles following functions from DatabaseLoader
 *
 *     o Creating batches for loading
 *
 *     o Checking duplicated records
 *
 *     o Handling part of query tokens
 */
class DatabaseHandler
{
    private Connection m_con       = null;

    /** command line options */
    private Options m_options      = null;

    /** parameterized statement to be used in load */
    private PreparedStatement m_stm      = null;

    /** parameterized query statement */
    private PreparedStatement m_qstm     = null;

    /** parameterized update statement */
    private PreparedStatement m_ustm     = null;

    /** parameterized select statement */
    private PreparedStatement m_sstm     = null;

    /** parameterized delete statement */
    private PreparedStatement m_dstm     = null;

    /** parameterized merge statement */
    private PreparedStatement m_mstm     = null;
    /**
     * This string is used to keep track of SQL statement associated with (m_stm).
     * This is defined only when the TRACELOG option is specified by user.
     */
    private String m_stm_sql        = null;

    /**
     * This string is used to keep track of SQL statement associated with (m_ustm).
     * This is defined only when the TRACELOG option is specified by user.
     */
    private String m_ustm_sql       = null;

    /**
     * This string is used to keep track of SQL statement associated with (m_sstm).
     * This is defined only when the TRACELOG option is specified by user.
     */
    private String m_sstm_sql       = null;

    /**
     * This string is used to keep track of SQL statement associated with
     * m_dstm statement.
     * This is defined only when the TRACELOG option is specified by user.
     */
    private String m_dstm_sql       = null;

    /**
     * This string is used to keep track of SQL statement associated with
     * m_mstm statement.
     * This is defined only when the TRACELOG option is specified by user.
     */
    private String m_mstm_sql       = null;

    /** count the number of records loaded to database */
    private int m_counts           = 0;

    /** count the number of records inserted to database */
    private int m_icounts          = 0;

    /** count the number of records updated to database */
    private int m_ucounts          = 0;

    /** count the number of records deleted to database */
    private int m_dcounts          = 0;

    /** count the number of records merged to database */
    private int m_mcounts           = 0;

    /** count the number of records skipped during upload */
    private int m_scounts          = 0;

    /** count the number of duplicated records in data file */
    private int m_dlfcounts        = 0;

    /** count the number of duplicated records in table */
    private int m_dupcounts        = 0;

    /** resultset store information about duplicated records*/
    private ResultSet m_srs        = null;

    /** Vector that stores duplicated records, if user wants */
    private Vector<Properties> m_file_duplicate    = new Vector<Properties>();

    /** Map that stores duplicated table records with their input rows, if user wants */
    private HashMap<Properties, Properties> m_duplicate = new HashMap<Properties, Properties>();

    /** Vector that stores all the loaded data, if user wants */
    private Vector<Properties> m_loaded_data       = new Vector<Properties>();

    /** property that stores the database type of each column */
    private Properties m_db_column_type  = new Properties();

    /** timers for total query executions, used only when the TRACELOG option is specified by user */
    private long m_start_time      = System.currentTimeMillis();
    /**
     * Sum of the elapsed times of all traced operations. It stays 0 unless TRACE_LOG is set.
     */
    private long m_total_time      = 0;
    private long m_load_start_time = System.currentTimeMillis();

    /** writer for tracelog */
    private Writer m_trace         = null;

    /** define calendar object in UTC/GMT time */
    private static Calendar s_cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());

    /** define SimpleDateFormat objects */
    private static SimpleDateFormat s_sdfti   = new SimpleDateFormat("HH:mm:ss");
    /**
     * Shared by bindStatement for parsing and getDatabaseData for formatting, so parsed and
     * returned date-times use the same pattern.
     */
    private static SimpleDateFormat s_sdft    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static SimpleDateFormat s_sdfd    = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Constructor for this class
     *
     * @param con    connection created by DatabaseLoader class
     * @param opts   options created by DatabaseLoader class
     *
     * @throws IOException when the tracelog file cannot be opened
     */
    DatabaseHandler(Connection con, Options opts) throws IOException
    {
        m_con     = con;
        m_options = opts;

        if(m_options.is(Options.TRACE_LOG))
        {
            // A trace file is opened in append mode, so earlier trace output is kept.
            if(m_options.getTraceLogFile() == null)
              m_trace = new PrintWriter(System.out);
            else
              m_trace = new FileWriter(m_options.getTraceLogFile(), true);

            // get the time of beginning of load operation
            m_load_start_time = System.currentTimeMillis();

        }
    }

    /**
     * Return the option property
     *
     * @return m_options
     */
    Options getOptions()
    {
        return m_options;
    }

    /**
     * Return the DB connection property
     *
     * @return m_con
     */
    Connection getConnection()
    {
        return m_con;
    }


    /**
     * Return the number of records uploaded
     *
     * @return m_counts
     */
    int getUploadCount()
    {
        return m_counts;
    }

    /**
     * Return the number of records inserted
     *
     * @return m_icounts
     */
    int getInsertCount()
    {
        return m_icounts;
    }

    /**
     * Return the number of records updated
     *
     * @return m_ucounts
     */
    int getUpdateCount()
    {
        return m_ucounts;
    }

    /**
     * Return the number of records deleted
     *
     * @return m_dcounts
     */
    int getDeleteCount()
    {
        return m_dcounts;
    }

    /**
     * Return the number of records Merged
     *
     * @return m_mcounts
     */
    int getMergeCount()
    {
        return m_mcounts;
    }

    /**
     * Return the number of records skipped
     *
     * @return m_scounts
     */
    int getSkipCount()
    {
        return m_scounts;
    }

    /**
     * Return the number of duplicated records in data file
     *
     * @return m_dlfcounts
     */
    int getFileDuplicateCount()
    {
        return m_dlfcounts;
    }

    /**
     * Return the number of duplicated records in table
     *
     * @return m_dupcounts
     */
    int getDuplicateCount()
    {
        return m_dupcounts;
    }

    /**
     * Return the total execution time
     *
     * @return m_total_time
     */
    long getTotalQueryTime()
    {
        return m_total_time;
    }

    /**
     * Return the Writer object tracelog will be written to
     *
     * @return m_trace
     */
    Writer getTraceWriter()
    {
        return m_trace;
    }

    /**
     * Return the time difference between when loading process started
     * and current time
     *
     * @return elapsed time in milliseconds
     */
    long getTotalTime()
    {
        return System.currentTimeMillis() - m_load_start_time;
    }

    /**
     * Return the duplicated records in data file
     *
     * @return m_file_duplicate
     */
    Vector<Properties> getFileDuplicates()
    {
        return m_file_duplicate;
    }

    /**
     * Return the duplicated records in table
     *
     * @return m_duplicate
     */
    HashMap<Properties, Properties> getDuplicates()
    {
        return m_duplicate;
    }

    /**
     * Return the loaded records
     *
     * @return m_loaded_data
     */
    Vector<Properties> getLoadedData()
    {
        return m_loaded_data;
    }

    /**
     * Return true if a row exists in the database
     *
     * @param table        table name to be queried
     * @param columns      list of columns whose column metadata will be
     *                     checked against the metadata of data to be loaded
     * @param skipNext     if true, the function will not execute 'next()' for
     *                     the ResultSet object.
     *
     * @return             true if rows exist
     */
    boolean getDatabaseInfo(String table, Vector<String> columns, boolean skipNext)
    throws SQLException
    {
        Iterator<String> it      = null;
        StringBuilder param      = null;
        boolean has_rows         = false;

        // join the escaped column names using ","
        for(it = columns.iterator(); it.hasNext();)
        {
            String column = it.next();
            if(param != null)
            {
                param = param.append(",").append(getEscapedObjectName(column));
            }
            else
                param = new StringBuilder(getEscapedObjectName(column));
        }

        // columns must not be empty; otherwise param stays null and toString throws a
        // NullPointerException.
        String column_list = param.toString();

        Statement tstm = m_con.createStatement();

        // No where clause is used. The query serves to read column metadata and, at most, to fetch
        // one row. If it fails, as for an unknown column, the statement is closed before the
        // exception goes on.
        ResultSet trs;
        try
        {
            trs = tstm.executeQuery("select " +  column_list  + " from " + getEscapedObjectName(table));
        }
        catch(SQLException e)
        {
            tstm.close();
            throw e;
        }

        ResultSetMetaData tmeta = trs.getMetaData();

        // store column types using properties
        for(int i=1; i <= tmeta.getColumnCount(); i++)
        {
            String col_name = tmeta.getColumnName(i);

            int col_type = tmeta.getColumnType(i);

            // Types are stored as the decimal text of the java.sql.Types constant. bindStatement
            // and checkDuplicate parse it back.
            m_db_column_type.setProperty(col_name, Integer.toString(col_type));
        }

        // if table has rows, return true
        if(!skipNext && trs.next())
          has_rows = true;

        if(trs != null)
          trs.close();

        if(tstm != null)
           tstm.close();

        return has_rows;
    }

    /**
     * Create a parameterized statement
     *
     * @param table      table name to be loaded
     * @param columns    column information in table
     * @param sequences  column information using sequences
     */
    void createStatement(String table, Vector<String> columns,
      Vector<String> sequences )
    throws SQLException
    {
        StringBuilder key               = null;
        String column_list              = null;
        String param_stm                = null;
        // sequences must have at least as many entries as columns, matched by position. A null
        // entry means the column takes a bind placeholder.
        int column_size                 = columns.size();

        // join the escaped column names using ","
        for(Iterator it = columns.iterator(); it.hasNext();)
        {
            String column = (String) it.next();
            if(key != null)
            {
               key = key.append(",").append(getEscapedObjectName(column));
            }
            else
               key = new StringBuilder(getEscapedObjectName(column));
        }

        column_list = String.valueOf(key);

        column_list = "(" +  column_list + ")";

        // create parameterized column
        // use nextval if sequence is specified by user
        if(column_size == 1)
          param_stm = "(" + checkSequence(0, sequences) + ")";
        else
        {
            param_stm = "(" + checkSequence(0, sequences) + ",";

            // The first and last entries are written outside the loop, so it fills only the middle
            // ones. For example, three columns with sequences [S, null, null] on Oracle give
            // "(S.nextval,?,?)". A column given a sequence has no placeholder, so bind indexes
            // count only the null entries.
            int last = column_size - 2;

            for(int i=0; i < last; i++)
                param_stm = param_stm + checkSequence(i+1, sequences) + ",";

            param_stm = param_stm + checkSequence(column_size-1, sequences) + ")";
        }

        m_stm =
         m_con.prepareStatement("insert into " + getEscapedObjectName(table) + column_list +
           " values " + param_stm);

         if(m_options.is(Options.TRACE_LOG))
            m_stm_sql = "insert into " + getEscapedObjectName(table) + column_list +
             " values " + param_stm;
    }

    /**
     * Create a parameterized update statement
     *
     * @param table      table name to be loaded
     * @param columns    column information in table
     * @param sequences  column information using sequences
     * @param keys       key columns used in the where clause
     * @param prop       per-column flags; a column is updated when unset or "yes"
     */
    void createUpdateStatement(String table, Vector<String> columns,
      Vector<String> sequences, Vector<String> keys,
      Properties prop)
    throws SQLException
    {
        StringBuilder key = null;
        String column_list = null;
        String key_list = null;

        int i = 0;

        // build the set list from the columns to be updated
        for(Iterator it = columns.iterator(); it.hasNext();)
        {
            String column = (String) it.next();
            // check if the column is enabled for update
            if(prop.getProperty(column) == null ||
               prop.getProperty(column).equals("yes"))
            {
               // append to the list if it already has entries
               if(column_list != null)
               {
                    column_list = column_list + "," + getEscapedObjectName(column) +
                     " = " + checkSequence(i, sequences);
               }
               else
                  column_list = getEscapedObjectName(column) + " = " + checkSequence(i, sequences);
            }
            // The index advances for skipped columns too, so sequences.get(i) always refers to the
            // same position as columns.
            i++;
       }

        for(Iterator it = keys.iterator(); it.hasNext();)
        {
            if(key != null)
               key = key.append(" AND ").append(getEscapedObjectName((String) it.next())).append(" =  ?");
            else
               key = new StringBuilder(getEscapedObjectName((String) it.next())).append(" =  ?");
        }


        key_list = String.valueOf(key);

        // Set-list placeholders come before the key placeholders, so a row binds its updated
        // columns first and then its keys.
        m_ustm =
         m_con.prepareStatement("update " + getEscapedObjectName(table) + " set " + column_list + " where " + key_list);

         if(m_options.is(Options.TRACE_LOG))
          m_ustm_sql = "update " + getEscapedObjectName(table) + " set " + column_list + " where " + key_list;
    }

    /**
     * Create a parameterized delete statement
     *
     * @param table      table name to be loaded
     * @param keys       key columns used in the where clause
     */
    void createDeleteStatement(String table, Vector<String> keys)
    throws SQLException
    {
        StringBuilder key = null;
        String key_list = null;

        // join the key conditions using " AND "
        for(Iterator it = keys.iterator(); it.hasNext();)
        {
            if(key != null)
               key = key.append(" AND ").append(getEscapedObjectName((String) it.next())).append(" =  ?");
            else
               key = new StringBuilder(getEscapedObjectName((String) it.next())).append(" =  ?");
        }


        key_list = String.valueOf(key);

        m_dstm =
         m_con.prepareStatement("delete from " + getEscapedObjectName(table) + " where " + key_list);

         if(m_options.is(Options.TRACE_LOG))
          m_dstm_sql = "delete from " + getEscapedObjectName(table) + " where " + key_list;
    }

    /**
     * Create a parameterized merge statement
     *
     * @param table      table name to be loaded
     * @param columns    column information in table
     * @param sequences  column information using sequences
     * @param keys       key columns used in the on clause
     * @param prop       per-column flags; a column is updated when unset or "yes"
     */
    void createMergeStatement(String table, Vector<String> columns,
      Vector<String> sequences, Vector<String> keys,
      Properties prop)
    throws SQLException
    {
        StringBuilder key = null;
        String key_list = null;
        String set_list = null;
        String ins_list = null;
        String param_stm = null;

        int i = 0;
        int column_size = columns.size();

        // build the update set list and the insert column list
        for(Iterator it = columns.iterator(); it.hasNext();)
        {
            // Key columns are left out of the update list because they appear in the ON clause,
            // and Oracle's MERGE does not allow updating a column referenced there.
            String column = (String) it.next();
            // check if the column is enabled for update and is not a key
            if((prop.getProperty(column) == null ||
               prop.getProperty(column).equals("yes")) &&
                (!keys.contains(column)))
            {
               // append to the list if it already has entries
               if(set_list != null)
               {
                    set_list = set_list + "," + getEscapedObjectName(column) +
                     " = " + checkSequence(i, sequences);
               }
               else
                  set_list = getEscapedObjectName(column) + " = " + checkSequence(i, sequences);
            }
            // The index counts every column, including ones left out of the set list, so sequences
            // stay aligned by position with columns.
            i++;

            if(ins_list != null)
              ins_list = ins_list + "," + getEscapedObjectName(column);
            else
              ins_list = getEscapedObjectName(column);
       }

       ins_list = "(" +  ins_list + ")";

        // create parameterized column
        // use nextval if sequence is specified by user
        if(column_size == 1)
          param_stm = "(" + checkSequence(0, sequences) + ")";
        else
        {
            param_stm = "(" + checkSequence(0, sequences) + ",";

            int last = column_size - 2;

            for(int x=0; x < last; x++)
                param_stm = param_stm + checkSequence(x+1, sequences) + ",";

            param_stm = param_stm + checkSequence(column_size-1, sequences) + ")";
        }

        // create parameterized column for the merge statement
        for(Iterator it = keys.iterator(); it.hasNext();)
        {
            if(key != null)
               key = key.append(" AND ").append(getEscapedObjectName((String) it.next())).append(" =  ?");
            else
               key = new StringBuilder(getEscapedObjectName((String) it.next())).append(" =  ?");
        }

        key_list = String.valueOf(key);



        // Parameter order in this text is: the key placeholders in the ON clause, then the insert
        // values, then the update set list. Rows must be bound in that order. "using dual" relies
        // on a one-row dummy table.
        m_mstm =
         m_con.prepareStatement("merge into " + getEscapedObjectName(table) + " using dual on ( " +
           key_list + " )" + " when not matched then insert " + ins_list + " values " + param_stm +
           " when matched then update set " + set_list);

         if(m_options.is(Options.TRACE_LOG))
          m_mstm_sql = "merge into " + getEscapedObjectName(table) + " using dual on ( " +
           key_list + " )" + " when not matched then insert " + ins_list + " values " + param_stm +
           " when matched then update set " + set_list;
    }

    /**
     * Get sequence from input
     *
     * @param num     column number to be checked
     * @param seq     str array containing column informations
     *
     * @return String column sequence to be added to the statement
     *
     * @throws SQLException when database metadata cannot be read
     */
    private String checkSequence(int num, Vector<String> seq)
    throws SQLException
    {
        String result;

        // For a non-null entry, the product name decides the syntax. Other databases reject only
        // columns that request a sequence.
        if(seq.get(num) == null)
          result = "?";
        else
        {
            if(m_con.getMetaData().getDatabaseProductName().startsWith("Oracle"))
              result = getEscapedObjectName(seq.get(num)) + ".nextval";
            else if(m_con.getMetaData().getDatabaseProductName().startsWith("DB2"))
              result = "NEXT VALUE FOR " + getEscapedObjectName(seq.get(num));
            else
              throw new RuntimeException("NOT SUPPORTED SEQUENCE IN THIS DATABASE");
        }

        return result;
    }

    /**
     * Bind method used in DatabaseLoader.load
     *
     * @param stm
     *          statement to bind; when null, m_stm is used
     * @param column_num
     *          column number to be set for stm statement
     * @param column_name
     *          column name in input file
     * @param column_type
     *          column type in input file
     * @param data
     *          data set in column (column_num, column_name, column_type)
     *
     * @throws SQLException when exception occurs in database operation
     * @throws IOException when a data file cannot be found or read
     * @throws ParseException when a date value cannot be parsed
     * @throws RuntimeException when unsupported exception occurs
     */
    void bindStatement(PreparedStatement stm, int column_num, String column_name, String column_type, String data)
      throws SQLException, FileNotFoundException, IOException, ParseException
    {
        if(stm == null)
          stm = m_stm;

        int vendor_type = 0;

        // Types come from getDatabaseInfo, keyed by the column name the driver returned. The input
        // column name must match it exactly, or the type is guessed from the input type below.
        String db_type = m_db_column_type.getProperty(column_name);

        // An input type not listed here leaves vendor_type at 0, which reaches the default branch
        // of the switch.
        if(db_type == null)
        {
            if(column_type.equals("string"))
            {
             vendor_type = Types.VARCHAR;
            }
            else if(column_type.equals("stringN"))
            {
             vendor_type = Types.NVARCHAR;
            }
            else if(column_type.equals("number"))
            {
             vendor_type = Types.NUMERIC;
            }
            else if(column_type.equals("date"))
            {
             vendor_type = Types.DATE;
            }
            else if(column_type.equals("dateTime"))
            {
             vendor_type = Types.TIMESTAMP;
            }
            else if(column_type.equals("binary"))
            {
             vendor_type = Types.BLOB;
            }
        }
        else
         vendor_type = Integer.parseInt(db_type);

        // An empty string is stored as SQL NULL, typed with the resolved column type.
        if(data == null || data.equals(""))
        {
            stm.setNull(column_num, vendor_type);
            return;
        }

        switch(vendor_type)
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                             // A CHAR or VARCHAR column still receives national-character binding
                             // when the input declares "stringN".
                             if(column_type.equals("stringN"))
                                 stm.setNString(column_num, data);
                             else
                                 stm.setString(column_num, data);
                             return;
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                             stm.setNString(column_num, data);
                             return;
 
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                             stm.setBigDecimal(column_num, new BigDecimal(data));
                             return;

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                             // Both formatters are static and shared with getDatabaseData, so
                             // their zone is reset on every call. Parsing in UTC and binding with
                             // the UTC calendar s_cal stores the wall-clock value from the input
                             // unchanged, whatever the JVM's default zone.
                             s_sdfd.setTimeZone(TimeZone.getTimeZone("UTC"));
                             s_sdft.setTimeZone(TimeZone.getTimeZone("UTC"));

                             // Only input typed "date" is parsed as yyyy-MM-dd. Every other input
                             // type bound to a date or time column must use the full
                             // yyyy-MM-dd'T'HH:mm:ss form, or a ParseException is thrown.
                             if(column_type.equals("date"))
                               stm.setDate(column_num, new java.sql.Date(s_sdfd.parse(data).getTime()), s_cal);
                             else
                               stm.setTimestamp(column_num, new java.sql.Timestamp(s_sdft.parse(data).getTime()), s_cal);

                             return;

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            {
                             File temp_file = new File(data);

                             // For binary columns the data is a file path, and the file's contents
                             // are the value. The file is read whole here, so that no file stays
                             // open until the batch is executed.
                             stm.setBinaryStream(column_num, new ByteArrayInputStream(Files.readAllBytes(temp_file.toPath())), (int) temp_file.length());
                             return;
            }
            case Types.CLOB:
            {
                            if(column_type.equals("string"))
                            {
                                // String.length() counts UTF-16 chars, which is the length unit of
                                // character streams.
                                stm.setCharacterStream(column_num, new StringReader(data), data.length());
                            }
                            else if(column_type.equals("stringN"))
                            {
                                stm.setNCharacterStream(column_num, new StringReader(data), data.length());
                            }
                            else
                            {
                                // data is the path of a UTF-8 file
                                File temp_file = new File(data);

                                // A non-string value for a CLOB is a file path. The file is read
                                // as UTF-8, the same encoding getDatabaseData uses when it writes
                                // CLOBs out.
                                InputStreamReader temp_reader = new InputStreamReader(new ByteArrayInputStream(Files.readAllBytes(temp_file.toPath())), "UTF8");

                                // FORCE_NSTRING selects national-character binding.
                                // executeQueryStatement uses the same option for literal tokens.
                                if(m_options.is(Options.FORCE_NSTRING))
                                    stm.setNCharacterStream(column_num, temp_reader, (int) temp_file.length());
                                else
                                    stm.setCharacterStream(column_num, temp_reader, (int) temp_file.length());
                            }

                            return;
            }
            case Types.NCLOB:
            {
                            if(column_type.equals("string"))
                                stm.setNCharacterStream(column_num, new StringReader(data), data.length());
                            else
                            {
                                File temp_file = new File(data);

                                InputStreamReader temp_reader = new InputStreamReader(new ByteArrayInputStream(Files.readAllBytes(temp_file.toPath())), "UTF8");

                                stm.setNCharacterStream(column_num, temp_reader, (int) temp_file.length());
                            }

                             return;
            }

            default:
                 // Any failure in this branch, including a malformed number or date, is reported
                 // as "UNSUPPORTED COLUMN TYPE". An input type not listed binds nothing.
                 try
                 {
                     if(column_type.equals("string"))
                     {
                      stm.setString(column_num, data);
                     }
                     else if(column_type.equals("stringN"))
                     {
                      stm.setNString(column_num, data);
                     }
                     else if(column_type.equals("number"))
                     {
                      stm.setBigDecimal(column_num, new BigDecimal(data));
                     }
                     else if(column_type.equals("date"))
                     {
                      // Date.valueOf accepts only yyyy-[m]m-[d]d.
                      stm.setDate(column_num, java.sql.Date.valueOf(data));
                     }
                     else if(column_type.equals("dateTime"))
                     {
                      // Timestamp.valueOf needs a space between date and time, so the 'T' used in
                      // the input format is replaced.
                      stm.setTimestamp(column_num, java.sql.Timestamp.valueOf(data.replace('T', ' ')));
                     }
                     else if(column_type.equals("binary"))
                     {
                         File temp_file = new File(data);

                         stm.setBinaryStream(column_num, new ByteArrayInputStream(Files.readAllBytes(temp_file.toPath())), (int) temp_file.length());
                     }

                 }
                 catch(Exception e)
                 {
                     throw new RuntimeException("UNSUPPORTED COLUMN TYPE");
                 }
        }
    }

    /**
     * Bind method used in DatabaseLoader.load
     *
     * @param stm
     *          binding to m_ustm happens only when null
     * @param column_num
     *          column number to be set for m_ustm statement
     * @param column_name
     *          column name in input file
     * @param column_type
     *          column type in input file
     * @param data
     *          data set in column (column_num, column_name, column_type)
     */
    void bindUpdateStatement(PreparedStatement stm, int column_num, String column_name, String column_type, String data)
    throws SQLException, FileNotFoundException, IOException, ParseException
    {
        // A non-null stm makes this call a no-op; nothing is bound in that case.
        if(stm == null)
          bindStatement(m_ustm, column_num, column_name, column_type, data);
    }

    /**
     * Bind method used in DatabaseLoader.load
     *
     * @param stm
     *          binding to m_dstm happens only when null
     * @param column_num
     *          column number to be set for m_dstm statement
     * @param column_name
     *          column name in input file
     * @param column_type
     *          column type in input file
     * @param data
     *          data set in column (column_num, column_name, column_type)
     */
    void bindDeleteStatement(PreparedStatement stm, int column_num, String column_name, String column_type, String data)
    throws SQLException, FileNotFoundException, IOException, ParseException
    {
        if(stm == null)
          bindStatement(m_dstm, column_num, column_name, column_type, data);
    }

    /**
     * Bind method used in DatabaseLoader.load
     *
     * @param stm
     *          binding to m_mstm happens only when null
     * @param column_num
     *          column number to be set for m_mstm statement
     * @param column_name
     *          column name in input file
     * @param column_type
     *          column type in input file
     * @param data
     *          data set in column (column_num, column_name, column_type)
     */
    void bindMergeStatement(PreparedStatement stm, int column_num, String column_name, String column_type, String data)
    throws SQLException, FileNotFoundException, IOException, ParseException
    {
        if(stm == null)
          bindStatement(m_mstm, column_num, column_name, column_type, data);
    }

    /**
     * Add the current row to the batch that matches the loading mode
     *
     * @param duplicated
     *          Indicates if input row is duplicated
     * @param delete
     *          Indicates if delete operation to be added
     * @param data
     *          data to be loaded
     */
    void batchComplete(boolean duplicated, boolean delete, Properties data)
        throws SQLException, RuntimeException, IOException
    {
        // record start time for total execution time calculation,
        // used only when the TRACELOG option is specified by user
        if(m_options.is(Options.TRACE_LOG))
        {
          // Start timing here so the trace line written below covers this row's addBatch.
          m_start_time = System.currentTimeMillis();
        }

        // if the row is duplicated,
        // add the statement to m_ustm to update instead of inserting
        // if the row is new data,
        // add the statement to m_stm to insert
        if(duplicated &&
           m_options.getLoadingMode() == LoadingMode.UPDATE_DUPLICATES)
        {
            // clear parameter for m_stm
            m_stm.clearParameters();

            // This row's values were bound to both the insert and update statements. Clearing
            // m_stm keeps them only in the update batch.
            m_ustm.addBatch();

            if(m_options.is(Options.TRACE_LOG))
            {
                writeTrace("ADDBATCH", m_ustm_sql, data);
            }

        } // if duplicated but flag is skip duplicates
          // simply skip this row
        else if(duplicated &&
                m_options.getLoadingMode() == LoadingMode.SKIP_DUPLICATES)
        {
            m_stm.clearParameters();

            m_scounts++;
        } // if duplicated but flag is exception on duplicates
          // throw exception
        else if(duplicated &&
                m_options.getLoadingMode() == LoadingMode.EXCEPTION_ON_DUPLICATES)
        {
            // Clear the insert parameters before throwing, so a caller that catches the exception
            // starts the next row with nothing left bound.
            m_stm.clearParameters();

            throw new DuplicateException("DUPLICATED");
        } // if duplicated but flag is delete duplicates
          // add new data to m_dstm statement
        else if(duplicated &&
                m_options.getLoadingMode() == LoadingMode.DELETE_DUPLICATES)
        {
            m_stm.clearParameters();

            m_dstm.addBatch();

            if(m_options.is(Options.TRACE_LOG))
            {
                writeTrace("ADDBATCH", m_dstm_sql, data);
            }
        }
        else if(delete &&
                m_options.getLoadingMode() == LoadingMode.DELETE_DUPLICATES)
        {
            // A non-duplicate row flagged for deletion is added to both the insert and delete
            // batches. executeBatch sends the delete batch first, so existing rows with the same
            // key are removed before this row is inserted.
            m_stm.addBatch();

            if(m_options.is(Options.TRACE_LOG))
            {
                writeTrace("ADDBATCH", m_stm_sql, data);

                // Restart the timer so the delete trace line measures only its own addBatch, not
                // the insert trace written just before it.
                m_start_time = System.currentTimeMillis();
            }

            m_dstm.addBatch();

            if(m_options.is(Options.TRACE_LOG))
            {
                writeTrace("ADDBATCH", m_dstm_sql, data);
            }
        }
        else if(m_options.getLoadingMode() != LoadingMode.MERGE_DUPLICATES)
        {
            // Duplicates in any mode not handled above are inserted like new rows.
            m_stm.addBatch();

            if(m_options.is(Options.TRACE_LOG))
            {
                writeTrace("ADDBATCH", m_stm_sql, data);
            }

            // Values bound to the update statement for this row are discarded so they do not carry
            // over into the next row's batch entry.
            if(m_ustm != null)
              m_ustm.clearParameters();
        }
        else if(m_options.getLoadingMode() == LoadingMode.MERGE_DUPLICATES)
        {
            // Duplicates in MERGE_DUPLICATES mode match none of the branches above and reach here.
            // The merge statement decides between insert and update itself.
            m_mstm.addBatch();

            if(m_options.is(Options.TRACE_LOG))
            {
                writeTrace("ADDBATCH", m_mstm_sql, data);
            }
        }

    }

    /**
     * Method to execute batch
     *
     * @throws SQLException when exception occurs during batch execution
     * @throws IOException when exception occurs during writing to tracelog
     *                     when tracelog option is specified
     */
    void executeBatch()
        throws SQLException, IOException
    {
        // batches are not executed here in simulate mode
        if(!m_options.is(Options.SIMULATE_MODE))
        {
            if(m_options.is(Options.TRACE_LOG))
            {
                m_start_time = System.currentTimeMillis();
            }

            // deletions run before inserts
            if(m_dstm != null)
            {
                // executeBatch returns one entry per batched command, so this counts the commands
                // sent, not the rows they changed. The count is assigned rather than added, so
                // after repeated calls it holds only the last batch.
                m_dcounts = m_dstm.executeBatch().length;

                if(m_options.is(Options.TRACE_LOG))
                {
                    writeTrace("EXECUTEBATCH", m_dstm_sql, null);
                }
            }

            if(m_options.is(Options.TRACE_LOG))
            {
                m_start_time = System.currentTimeMillis();
            }

            if(m_stm != null)
            {
                m_icounts = m_stm.executeBatch().length;

                if(m_options.is(Options.TRACE_LOG))
                {
                    writeTrace("EXECUTEBATCH", m_stm_sql, null);
                }
            }

            if(m_options.is(Options.TRACE_LOG))
            {
                m_start_time = System.currentTimeMillis();
            }

            if(m_ustm != null)
            {
                m_ucounts = m_ustm.executeBatch().length;

                if(m_options.is(Options.TRACE_LOG))
                {
                    writeTrace("EXECUTEBATCH", m_ustm_sql, null);
                }
            }

            if(m_options.is(Options.TRACE_LOG))
            {
                m_start_time = System.currentTimeMillis();
            }

            if(m_mstm != null)
            {
                m_mcounts = m_mstm.executeBatch().length;

                if(m_options.is(Options.TRACE_LOG))
                {
                    writeTrace("EXECUTEBATCH", m_mstm_sql, null);
                }
            }

            // Deleted rows are kept in m_dcounts and are not part of the upload total.
            m_counts = m_icounts + m_ucounts + m_mcounts;
        }

        // The statements are closed whether or not SIMULATE_MODE is set. Rows batched while that
        // option is on are therefore never sent from this method.
        if(m_stm != null)
          m_stm.close();

        if(m_ustm != null)
          m_ustm.close();

        if(m_dstm != null)
          m_dstm.close();

        if(m_mstm != null)
          m_mstm.close();

    }

    /**
     * create statement used in checkDuplicate method
     *
     * @param table
     *          table name to be queried
     * @param keys
     *          unique key setting of the table
     * @param sequences
     *          columns to be selected
     *
     */
    void createCheckDuplicateStatement(String table, Vector<String> keys,
      Vector<String> sequences)
      throws SQLException, FileNotFoundException
    {
        StringBuilder key   = null;
        String key_list     = null;
        String select_list  = null;


        //get and configure keys to a string
        for(Iterator it = keys.iterator(); it.hasNext();)
        {
            if(key != null)
            {
               key = key.append(" AND ").append(getEscapedObjectName((String) it.next())).append(" = ?");
            }
            else
               key = new StringBuilder(getEscapedObjectName((String) it.next())).append(" = ?");
        }

        key_list = String.valueOf(key);

        key = null;

        //get and configure column names to check
        for(Iterator it = sequences.iterator(); it.hasNext();)
        {
            String column = (String) it.next();
            if(key != null)
               key = key.append(",").append(getEscapedObjectName(column));
            else
               key = new StringBuilder(getEscapedObjectName(column));
        }

        select_list = String.valueOf(key);

        m_sstm =
         m_con.prepareStatement("select " + select_list + " from " + getEscapedObjectName(table) + " where " + key_list);

        if(m_options.is(Options.TRACE_LOG))
          m_sstm_sql = "select " + select_list + " from " + getEscapedObjectName(table) + " where " + key_list;
    }

    /**
     * check if duplicated row exists in the table
     *
     * @param columns
     *         names of the selected columns
     * @param keys
     *         key columns bound to the select statement
     * @param data
     *         input row
     * @param types
     *         column types of the input row
     *
     * @return
     *         true if duplicated rows exist
     *
     * @throws FileNotFoundException when a data file cannot be found
     *
     * @throws SQLException when SQLException occurs during duplicated operation
     *                      Forward the exception
     */
    boolean checkDuplicate(Vector<String> columns, Vector<String> keys,Properties data, Properties types)
      throws SQLException, FileNotFoundException, IOException, ParseException
    {
        boolean duplicated = false;

        // bind search statement
        for(Iterator it = keys.iterator(); it.hasNext();)
        {
            String temp_col = (String) it.next();

            // Parameter position is the key's place in keys, matching the order of the where
            // clause built in createCheckDuplicateStatement.
            bindStatement(m_sstm, keys.indexOf(temp_col) + 1, temp_col, types.getProperty(temp_col), data.getProperty(temp_col));
        }

        if(m_options.is(Options.TRACE_LOG))
        {
          m_start_time = System.currentTimeMillis();
        }

        // execute statement
        m_srs = m_sstm.executeQuery();

        if(m_options.is(Options.TRACE_LOG))
          writeTrace("EXECUTE", m_sstm_sql, data);

        // Only the first matching row is examined, and each checked input row adds at most one to
        // the count.
        if(m_srs.next())
        {
            duplicated = true;

            // increment count
            m_dupcounts++;
        }


        // if logging of duplicated data row is enabled
        if(duplicated == true && m_options.is(Options.REPORT_DUPLICATE))
        {
            // The map is keyed by the database row's contents. Equal database rows therefore share
            // one entry, and a later input row replaces the earlier one.
            Properties db_data = new Properties();

            // create a property out of duplicated row in data,
            // using columns argument comes from DatabaseLoader.
            // columns only store name informations

            for(Iterator it = columns.iterator(); it.hasNext();)
            {
                String temp_col = (String) it.next();

                // Values are read by position, so columns must be in the same order as the select
                // list given to createCheckDuplicateStatement. Every column must already have a
                // type from getDatabaseInfo, or parseInt fails on the missing entry.
                String dup_data = getDatabaseData(columns.indexOf(temp_col)+1,
                  Integer.parseInt(m_db_column_type.getProperty(temp_col)),m_srs);

                // SQL NULL is stored as an empty string because Properties does not accept null
                // values.
                if(dup_data == null)
                  db_data.setProperty(temp_col, "");
                else
                  db_data.setProperty(temp_col, dup_data);
            }

            // store the duplicated data into metadata data member
            m_duplicate.put(db_data, data);
        }

        return duplicated;
    }

    /**
     * write executed sql statements to tracelog
     *
     * @param query_type
     *        kind of operation traced
     * @param in_sql
     *        sql text of the statement
     * @param bind_data
     *        list of binded data
     *
     * @throws IOException
     *        when writing to the tracelog fails
     */
    private void writeTrace(String query_type, String in_sql, Properties bind_data)
    throws IOException
    {
        // Each trace line has the form: operation, quoted SQL, each bound value followed by a
        // comma, then a comma and the elapsed milliseconds. For example, ADDBATCH,"insert
        // ...",a,b,,12.
        m_trace.write(query_type + ",\"" + in_sql + "\",");

        // TRACE_NO_DATA: hide row data in tracelog
        if(!m_options.is(Options.TRACE_NO_DATA) && bind_data != null)
        {
            // Values come out in Properties hash order, not column order.
            for(Enumeration e = bind_data.elements(); e.hasMoreElements();)
              m_trace.write(e.nextElement() + ",");
        }

        long elapsed = System.currentTimeMillis() - m_start_time;

        // Every traced operation, including each addBatch, adds to the total query time.
        m_total_time += elapsed;

        m_trace.write("," + Long.toString(elapsed) + "\n");

        // The stdout PrintWriter is created without auto-flush, so each line is flushed here.
        m_trace.flush();
    }

    /**
     * cleanup check duplicated data statement
     */
    void cleanUpCheckDuplicate()
    throws SQLException
    {
        // Valid only after checkDuplicate has run; before that m_srs is null.
        m_srs.close();

        m_srs = null;

        m_sstm.close();

        // Nulling the fields keeps cleanUp from closing them a second time.
        m_sstm = null;
    }

    /**
     * execute query statements which are passed to this loader
     * from FTL format files
     *
     * @param query_type
     *         "query" or "sql"
     * @param file_name
     *         source file name (unused)
     * @param tokens
     *         query tokens for query
     * @param orig_data
     *         original input data
     * @param col_type
     *          list of column types of input data
     *
     * @return first column of the first row returned, or null
     *
     * @throws SQLException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ParseException
     */
    String executeQueryStatement(String query_type, String file_name, Properties tokens, Properties orig_data,
      Properties col_type)
      throws SQLException, FileNotFoundException, IOException, ParseException
    {
        // get sql text where tokens start with prefixed ':' are
        // replaced to '?', given to the query tokens
        String text = tokens.getProperty("text");

        // Each ":n" placeholder becomes "?", and binding below fills parameters 1, 2, 3... from
        // the tokens "1", "2", "3"..., so parameter order follows the order of the placeholders in
        // the text, not the digits after the colon. For example "where a = :7 and b = :2" becomes
        // "where a = ? and b = ?", with token "1" bound to a and token "2" bound to b.
        text = text.replaceAll(":[0-9]+", "?");

        // return value
        String result = null;

        // index of the current query token
        int ind = 1;

        String address = null;

        String value = null;

        String column_type = null;

        // resultset that the query returns
        ResultSet rs = null;

        // create query statement using text
        m_qstm = m_con.prepareStatement(text);

        // bind token data
        while(tokens.getProperty(Integer.toString(ind)) != null)
        {
            // get address of the token properties
            address = tokens.getProperty(Integer.toString(ind));

            // if incoming data contains binding data,
            // bind that to the variable
            if(orig_data.getProperty(address) != null)
            {
                // get incoming data
                value = orig_data.getProperty(address);

                // take the column type
                column_type = col_type.getProperty(address);

                // bind data at parameter index ind
                bindStatement(m_qstm, ind, address, column_type, value);
            }
            else
            {
               // the token itself is the value
                value = address;

                // bind data at parameter index ind as a string
                if(m_options.is(Options.FORCE_NSTRING))
                    bindStatement(m_qstm, ind, address, "stringN", value);
                else
                    bindStatement(m_qstm, ind, address, "string", value);
            }

            // Binding stops at the first missing token number, so tokens must be numbered from 1
            // with no gaps.
            ind++;
        }

        // use executeQuery to check queries that return ResultSet
        if(query_type.equals("query"))
          rs = m_qstm.executeQuery();

        // use execute for general application of query - commit/ rollback/ ddl
        // statements.
        // use getResultSet method, to obtain ResultSet produced by this query
        if(query_type.equals("sql"))
        {
          m_qstm.execute();

          rs = m_qstm.getResultSet();
        }

        // A "sql" statement that produces no result set (commit, rollback, DDL) returns null.
        // Otherwise the type of the first column is read from the metadata before any row is
        // fetched, so a query that returns no rows still needs a first column. The method then
        // returns null.
        if(rs != null)
        {
          int expected = rs.getMetaData().getColumnType(1);

          if(rs.next())
            result = getDatabaseData(1, expected, rs);
        }

        // close the query statement
        m_qstm.close();

        m_qstm = null;

        return result;
    }

    /**
     * Store duplicates
     *
     * @param data
     *          Duplicated row
     */
    void storeFileDuplicate(Properties data)
    {
        // Duplicates are always counted, but stored only when REPORT_DUPLICATE is set.
        if(m_options.is(Options.REPORT_DUPLICATE))
          m_file_duplicate.addElement(data);

        // increment count
        m_dlfcounts++;

    }

    void storeLoadedData(Vector<String> columns, Properties data)
    {
        // REPORT_FULLDATA keeps the whole row and takes precedence over REPORT_LOOKUPKEYS, which
        // keeps only the listed columns.
        if(m_options.is(Options.REPORT_FULLDATA))
          m_loaded_data.addElement(data);
        else if(m_options.is(Options.REPORT_LOOKUPKEYS))
        {
            Properties db_data = new Properties();

            // keep only the given columns of the loaded row

            for(Enumeration en = columns.elements(); en.hasMoreElements();)
            {
                String temp_col = (String) en.nextElement();

                // Every listed column must be present in data, because Properties rejects a null
                // value.
                db_data.setProperty(temp_col, data.getProperty(temp_col));
            }

            // store the property
            m_loaded_data.addElement(db_data);
        }
    }

    /**
     * Get a data from database
     *
     * @param column
     *        column number to retrieve data
     * @param column_type
     *        column type of resultset
     * @param rs
     *        resultset that contains data
     *
     * @return
     *        Data retrieved from the resultset; LOB data is written to a
     *        file and its path is returned
     *
     * @throw SQLException
     *        when exception occurs during obtaining data using JDBC
     * @throw IOException
     *        when exception occurs during creating and writing to files
     */
    static String getDatabaseData(int column, int column_type, ResultSet rs)
    throws SQLException, IOException
    {
        switch(column_type)
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return rs.getString(column);
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return rs.getNString(column);
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                             BigDecimal number = rs.getBigDecimal(column);

                             if(number == null)
                               return null;
                             else
                               return number.toString();

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                            {
                                s_sdfti.setTimeZone(TimeZone.getTimeZone("UTC"));
                                s_sdft.setTimeZone(TimeZone.getTimeZone("UTC"));

                                // TIME values get the epoch date prefix so that every temporal
                                // column is returned in the same yyyy-MM-dd'T'HH:mm:ss form that
                                // bindStatement parses.
                                if(column_type == Types.TIME)
                                {
                                    Time date = rs.getTime(column, s_cal);

                                    if(date == null)
                                      return null;
                                    else
                                      return "1970-01-01T" + s_sdfti.format(date);
                                }
                                else if(column_type == Types.DATE || column_type == Types.TIMESTAMP)
                                {
                                    Timestamp date = rs.getTimestamp(column, s_cal);

                                    if(date == null)
                                      return null;
                                    else
                                      return s_sdft.format(date);
                                }
                            }
            // The date block above returns on every path, so control never falls into this case
            // from it.
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            {
                InputStream temp_s = rs.getBinaryStream(column);

                if(temp_s == null)
                  return null;
                else
                {
                    // create temp file
                    String path = newLobPath(column);

                    // The file is created in the working directory and named after the column
                    // index and current milliseconds, for example "dlfloader.3.<ms>" (see
                    // newLobPath). Its path is returned and the file is left for the caller.
                    final FileOutputStream out = new FileOutputStream(path);

                    final byte[] buf = new byte[4096];

                    int count = 0;

                    while((count = temp_s.read(buf)) != -1)
                      out.write(buf, 0, count);

                    // close input and output streams
                    temp_s.close();
                    out.close();

                    // return path
                    return path;
                }
            }
            case Types.CLOB:
            {
                Reader temp_s = rs.getCharacterStream(column);

                if(temp_s == null)
                  return null;
                else
                {
                    // create temp file
                    String path = newLobPath(column);

                    FileOutputStream out = new FileOutputStream(path);
                    // Written as UTF-8 so that bindStatement, which reads CLOB files as UTF-8, can
                    // load the file back.
                    OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
                    final char[] buf = new char[4096];

                    int count = 0;

                    while((count = temp_s.read(buf)) != -1)
                      osw.write(buf, 0, count);

                    // close input and output streams
                    temp_s.close();
                    osw.close();

                    // return path
                    return path;
                }
            }

            case Types.NCLOB:
            {
                Reader temp_s = rs.getNCharacterStream(column);

                if(temp_s == null)
                  return null;
                else
                {
                    // create temp file
                    String path = newLobPath(column);

                    FileOutputStream out = new FileOutputStream(path);
                    // NCLOB contents are written as UTF-8 as well, matching how bindStatement
                    // reads NCLOB files.
                    OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
                    final char[] buf = new char[4096];

                    int count = 0;

                    while((count = temp_s.read(buf)) != -1)
                      osw.write(buf, 0, count);

                    // close input and output streams
                    temp_s.close();
                    osw.close();

                    // return path
                    return path;
                }
            }

            default:
                throw new RuntimeException("UNSUPPORTED COLUMN TYPE");
          }
    }

    /**
     * Name of a new LOB file in the working directory, "dlfloader.<column>.<ms>". A name already
     * taken, as by a LOB read in the same millisecond, moves on to the next millisecond, so no
     * file is overwritten.
     */
    private static String newLobPath(int column)
    {
        long ms = new java.util.Date().getTime();

        while(new File("dlfloader." + column + "." + ms).exists())
          ms++;

        return "dlfloader." + column + "." + ms;
    }

    /**
     * This method returns a name of data base object escaped based on given options.
     *
     * @param name  the name of object (table name, column name, index name, etc)
     *
     * @return the escaped name
     */
    private String getEscapedObjectName(String name)
    {
        String name_escape = name;

        // The options are not exclusive. Quotes are applied in order double, single, then
        // backtick, so QUOTATIONMARK_QUOTE together with GRAVEACCENT_QUOTE turns T into `"T"`.
        // Characters inside the name are not escaped.
        if(m_options.is(Options.QUOTATIONMARK_QUOTE))
          name_escape = "\"" + name_escape + "\"";

        if(m_options.is(Options.APOSTROPHE_QUOTE))
          name_escape = "\'" + name_escape + "\'";

        if(m_options.is(Options.GRAVEACCENT_QUOTE))
          name_escape = "`" + name_escape + "`";

        return name_escape;
    }

    void cleanUp()
        throws SQLException
    {
        // Statements already closed by executeBatch may be closed again here; JDBC treats a second
        // close as having no effect. The trace writer is not closed here.
        if(m_stm != null)
            m_stm.close();

        if(m_qstm != null)
            m_qstm.close();

        if(m_ustm != null)
            m_ustm.close();

        if(m_sstm != null)
            m_sstm.close();

        if(m_dstm != null)
            m_dstm.close();

        if(m_mstm != null)
            m_mstm.close();

        if(m_srs != null)
            m_srs.close();
    }

    /**
     * Open a connection to the database given by url, loading the
     * JDBC driver that matches its prefix
     */
    static Connection getConnection(String url, String username, String password)
        throws SQLException, ClassNotFoundException
    {
        if(url.startsWith("jdbc:oracle:"))
        {
            String oracle_url  = "jdbc:oracle:kprb:";

            Class.forName("oracle.jdbc.OracleDriver");

            // Inside the server JVM the kprb URL is used, and the given URL, user and password are
            // ignored.
            if(insideOracle8i())
            {
                return DriverManager.getConnection(oracle_url);
            }
            else if(username.toUpperCase().equals("SYS"))
            {
                // SYS has to connect with the sysdba internal logon. Other Oracle users fall
                // through to the plain getConnection below.
                Properties props = new Properties();

                props.put("user", username);
                props.put("password", password);
                props.put("internal_logon", "sysdba");

                return DriverManager.getConnection(url, props);
            }
        } // for SQL server
        else if(url.startsWith("jdbc:sqlserver:"))
        {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } // for IBM DB2
        else if(url.startsWith("jdbc:db2:"))
        {
            Class.forName("com.ibm.db2.jcc.DB2Driver");
        } // for TERADATA
        else if(url.startsWith("jdbc:teradata:"))
        {
            Class.forName("com.teradata.jdbc.TeraDriver");
        } // for MYSQL
        else if(url.startsWith("jdbc:mysql:"))
        {
            Class.forName("com.mysql.jdbc.Driver");
        }

        // For URL prefixes not listed above, this relies on a driver that is already registered
        // with DriverManager.
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * this method checks whether the code runs inside the Oracle server JVM,
     * where the kprb protocol is used.
     */
    static private boolean insideOracle8i()
    {
        // this property is set only inside the Oracle server JVM
        String init_parameter = System.getProperty("oracle.server.version");

        // Counts as inside the server only when the property is set and non-empty.
        return !((init_parameter == null) || init_parameter.equals(""));
    }
}
