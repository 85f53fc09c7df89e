/*
 * Acts as the SAX event handler for a data loader: the schema part of a document configures
 * per-column metadata and prepared statements, and the data part supplies values that are bound
 * into those statements and batched. startElement records table, lookup-key, column, query/sql and
 * parameter settings, opens rows, and handles attribute-linked columns. characters gathers element
 * text, and endElement builds the statements when columns closes, finishes each row (binding,
 * maxsize and duplicate checks, batching) and executes the batch when a dataset or body closes.
 * All callbacks share the tag stack, the column vectors and the current row Properties, so
 * lookup-key must precede columns and columns must close before any row. Any exception triggers
 * DatabaseHandler.cleanUp and is rethrown as a SAXException.
 */
package oracle.i18n.dlf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAXHandler extends DefaultHandler and parse the XML Schema and XML data file.
 *
 */
class SAXHandler extends DefaultHandler
{
    /**
     * Supplies the options and owns every statement; all binding, querying and batch execution
     * goes through it.
     */
    private DatabaseHandler m_dbhandler = null; 
    
    /**
     * Local names of open elements. The push happens at the end of startElement, so peek() there
     * returns the parent of the element being started.
     */
    private Stack<String> m_tagstack = new Stack<String> ();

    /**
     * Parent of the innermost open element. In endElement this is the parent of the closing
     * element, which getXLink needs to match parent-qualified links.
     */
    private String m_tagstack_prev = null;

    private String m_table = null;

    /**
     * Language from xml:lang on the xml/xliff root, replaced by the table's xml:lang (possibly
     * null); it resolves "%" language patterns.
     */
    private String m_lang = null;

    /**
     * Non-virtual column names in schema order. After columns closes, sequence-filled names are
     * removed, so indexOf+1 is the insert bind position.
     */
    private Vector<String> m_column_index = null;

    /**
     * Non-virtual columns whose useforupdate is absent or "yes"; indexOf+1 is the SET position in
     * the update statement.
     */
    private Vector<String> m_column_index_update = null;

    /**
     * Full copy of the column list taken before sequence columns are removed; passed to the
     * database duplicate check.
     */
    private Vector<String> m_column_index_report = null;

    /**
     * Update columns that are not lookup columns, filled only in MERGE_DUPLICATES mode; they give
     * the update part of the merge bind positions.
     */
    private Vector<String> m_column_index_merge = null;

    /**
     * Declared type per column name, with "string" rewritten to "stringN" for forced N-string
     * columns.
     */
    private Properties m_column_type = null;

    /**
     * Fixed value per column, taken from constant, language or constant-link; bound for every row
     * at row end.
     */
    private Properties m_column_constant = null;

    /**
     * Sequence name or null for each non-virtual column, index-aligned with m_column_index until
     * the removal loops in endElement.
     */
    private Vector<String> m_column_sequence = null;

    private Vector<String> m_column_sequence_update = null;

    private Vector<String> m_column_sequence_merge = null;

    /**
     * Column currently being filled, from a col name or a matched link.
     */
    private String m_column = null;

    /**
     * Value of the current column, taken from element text or a linked attribute.
     */
    private String m_value = null;

    /**
     * Text buffer replaced at every start tag and nulled at every end tag, so it holds only text
     * between the latest start tag and the next end tag.
     */
    private StringBuffer m_leaf = null;
    
    /**
     * True means readability whitespace is stripped unless a column or col says otherwise.
     */
    private boolean m_space_flag = true;
    
    /**
     * space attribute of the current col element; highest precedence and cleared after each value.
     */
    private String m_col_space_flag = null;
    
    private Properties m_column_space = null;

    /**
     * Values of the current row keyed by column name; lookup, query and duplicate logic read from
     * it.
     */
    private Properties m_column_data = null;

    private HashMap<String, Properties> m_column_query = null;
    
    private HashMap<String, Properties> m_column_sql = null;    

    /**
     * Query or sql being parsed: "text" holds the statement text, and each parameter id maps to a
     * column name or constant.
     */
    private Properties m_pquery = null;
 
    /**
     * Lookup key column names. An empty list switches off update, delete, merge and duplicate
     * handling.
     */
    private Vector<String> m_column_lookup = null;
       
    /**
     * useforupdate value per column name, used to decide which columns get update binds.
     */
    private Properties m_column_update = null;

    /**
     * Result of getDatabaseInfo for the table; database duplicate checks run only when it is true.
     */
    private boolean m_db_data = false;

    /**
     * Option setting wins unless it is NONE, in which case the table's normalize-langtag attribute
     * decides.
     */
    private LangTag m_normalize_langtag = LangTag.NONE; 

    private LangTagGenerator m_langtag = null;

    /**
     * Lookup rows kept within the current dataset/body for DUPLICATE_FULLSCOPE comparisons.
     */
    private Vector<Properties> m_duplicate_data = null;

    /**
     * Maximum size per column as a character count, or the count followed by "byte" for byte
     * limits.
     */
    private Properties m_column_maxsize = null;

    /**
     * Last column in the current row whose value exceeded its maxsize; the row-end check reports
     * it.
     */
    private String m_maxsize_flag = null;    
    
    /**
     * Set once any column declares link or constant-link; until then the XLink lookups are
     * skipped.
     */
    boolean m_islink = false;
    
    XLink m_column_xlink = null;

    /**
     * Maps each parsed link to its column name. XLink does not override equals or hashCode, so get
     * works only with a key taken from keySet, which getXLink returns.
     */
    private HashMap<XLink, String> m_column_link = null;

    private HashMap<XLink, String> m_column_link_constant = null;


    /**
     * Stores the handler; all other state is created as schema elements arrive.
     */
    SAXHandler(DatabaseHandler dbhandler)
    {
        m_dbhandler = dbhandler;
    }



    /**
     * Dispatches on the local name; several independent if blocks can fire for one element. The
     * tag stack is pushed only after the work, so peek() here returns the parent.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName,  Attributes attrs) throws SAXException
    {
        // A fresh buffer drops any text the parent collected before this child began.
        m_leaf = new StringBuffer();

        try
        {  
            if (localName.equals("xml") || localName.equals("xliff"))
            {
                m_lang = attrs.getValue("xml:lang");
            }

            // FETCH DATA ATTRIBUTES, IF APPROPRIATE.
            //
            if (localName.equals("table"))
            {
                m_table = attrs.getValue("name");
                
                // The space attribute is checked after xml:space, so it wins when both are given.
                // PRESERVE_WHITESPACE then forces preservation regardless of either.
                if (attrs.getValue("xml:space")!=null && attrs.getValue("xml:space").equals("preserve"))
                {
                    m_space_flag = false;
                }
                else if (attrs.getValue("xml:space")!=null && attrs.getValue("xml:space").equals("default"))
                {
                    m_space_flag = true;
                }
                
                if (attrs.getValue("space")!=null && attrs.getValue("space").equals("preserve"))
                {
                    m_space_flag = false;
                }
                else if (attrs.getValue("space")!=null && attrs.getValue("space").equals("default"))
                {
                    m_space_flag = true;
                }
                
                if (m_dbhandler.getOptions().is(Options.PRESERVE_WHITESPACE))
                {
                    m_space_flag = false;
                }
                
                m_lang = attrs.getValue("xml:lang");
                m_normalize_langtag = m_dbhandler.getOptions().getLangTag();                
                // Values other than the four listed leave the mode at NONE.
                if (m_normalize_langtag == LangTag.NONE && (attrs.getValue("normalize-langtag")!=null))
                {
                    if (attrs.getValue("normalize-langtag").equals("none")) m_normalize_langtag = LangTag.NONE;
                    if (attrs.getValue("normalize-langtag").equals("standard")) m_normalize_langtag = LangTag.STANDARD;
                    if (attrs.getValue("normalize-langtag").equals("uppercase")) m_normalize_langtag = LangTag.UPPERCASE;
                    if (attrs.getValue("normalize-langtag").equals("lowercase")) m_normalize_langtag = LangTag.LOWERCASE;
                }
                m_langtag = LangTagGenerator.getInstance(m_normalize_langtag);
            }

            if (localName.equals("lookup-key"))
            {
                // Each lookup-key element starts a new key list.
                m_column_lookup = new Vector<String>(); 
            }

            if (localName.equals("column"))
            {   
                // A column whose parent is lookup-key names a key column, not a data column.
                if (m_tagstack.peek().equals("lookup-key") && (attrs.getValue("name")!=null)) 
                {
                    m_column_lookup.addElement(attrs.getValue("name"));                  
                }
            }

            // Opening columns resets every per-schema collection, so a second columns element
            // discards the previous definitions.
            if (localName.equals("columns"))
            {
                m_column_index = new Vector<String>();
                m_column_index_update = new Vector<String>(); 
                m_column_index_report = new Vector<String>();
                m_column_index_merge = new Vector<String>();
                m_column_type = new Properties();
                m_column_constant = new Properties();
                m_column_sequence = new Vector<String>();
                m_column_sequence_update = new Vector<String>();
                m_column_sequence_merge = new Vector<String>();
                m_column_space = new Properties();
                m_column_query = new HashMap<String, Properties>();
                m_column_sql = new HashMap<String, Properties>();
                m_column_update = new Properties();
                m_column_maxsize = new Properties();
                m_column_link = new HashMap<XLink, String>();
                m_column_link_constant = new HashMap<XLink, String>();
            }

            if (localName.equals("column"))
            {  
                // Only column elements directly under columns define data columns.
                if (m_tagstack.peek().equals("columns"))
                {
                    if ((attrs.getValue("virtual")!=null) && attrs.getValue("virtual").equals("yes"))
                    {
                        // Relies on lookup-key having been read first, because m_column_lookup
                        // must already exist.
                        if (m_column_lookup.contains(attrs.getValue("name")))
                        {
                            throw (new RuntimeException("VIRTUAL COLUMN DETECTED IN LOOKUP"));
                        }
                    }

                    // PREPARE COLUMNS BASED ON INFORMATION OBTAINED FROM THE SCHEMA.
                    //
                    if ((attrs.getValue("name")!=null) && ((attrs.getValue("virtual")==null) || attrs.getValue("virtual").equals("no")))
                    {
                        m_column_index.addElement(attrs.getValue("name"));
                    }

                    if (attrs.getValue("name")!=null)
                    {
                        // FORCE_NSTRING, or a name listed in the options' columns, turns
                        // "string" into "stringN" in the declared type.
                        if ( !(m_dbhandler.getOptions().is(Options.FORCE_NSTRING)) && !(matchNStringColumns(attrs.getValue("name"))) )
                            m_column_type.setProperty(attrs.getValue("name"), attrs.getValue("type")); 
                        else
                            m_column_type.setProperty(attrs.getValue("name"), attrs.getValue("type").replaceAll("string","stringN"));
                    }

                    // Both being non-empty is rejected; with an empty language the constant
                    // assigned further down overwrites the language value.
                    if ((attrs.getValue("constant")!=null && !attrs.getValue("constant").equals("")) && (attrs.getValue("language")!=null && !attrs.getValue("language").equals("")))
                    {
                        throw (new RuntimeException("CONSTANT AND LANGUAGE CO EXISTS"));
                    }

                    if (attrs.getValue("language")!=null)
                    {   
                        if (attrs.getValue("language").contains("%"))
                        {
                            if (m_lang==null || m_lang.equals(""))
                            {
                                throw (new RuntimeException("REQUIRE xml:lang WITH LANGUAGE %X"));
                            }
                            else
                            {
                                // %c and %C give null when xml:lang has no country; the column then
                                // takes no constant and is loaded as null.
                                String lang_id = m_langtag.getLangId(attrs.getValue("language"), m_lang);
                                if (lang_id != null)
                                    m_column_constant.setProperty(attrs.getValue("name"), lang_id);
                            }
                        }
                        else
                        {
                            // Without "%", the attribute itself is the language, passed through
                            // the "%x" pattern for normalization.
                            m_column_constant.setProperty(attrs.getValue("name"), m_langtag.getLangId("%x", attrs.getValue("language")));
                        }
                    }

                    if (attrs.getValue("constant")!=null)
                    {
                        m_column_constant.setProperty(attrs.getValue("name"), attrs.getValue("constant"));
                    }

                    // Both branches add exactly one entry per non-virtual column, keeping this
                    // vector index-aligned with m_column_index.
                    if (attrs.getValue("sequence")!=null && ((attrs.getValue("virtual")==null) || attrs.getValue("virtual").equals("no")))
                    {
                        m_column_sequence.addElement(attrs.getValue("sequence"));                    
                    }
                    else 
                    { 
                        if ((attrs.getValue("virtual")==null) || attrs.getValue("virtual").equals("no"))
                        {
                            m_column_sequence.addElement(null);
                        }
                    }

                    if (attrs.getValue("space")!=null)
                    {
                        m_column_space.setProperty(attrs.getValue("name"), attrs.getValue("space"));                    
                    }

                    if (attrs.getValue("useforupdate")!=null)
                    {
                        m_column_update.setProperty(attrs.getValue("name"), attrs.getValue("useforupdate"));
                    }

                    // Builds the update list and its aligned sequence vector under the same rule,
                    // so the later removal loop stays aligned.
                    if ( ((attrs.getValue("useforupdate")==null) || attrs.getValue("useforupdate").equals("yes")) && (attrs.getValue("name")!=null) && ((attrs.getValue("virtual")==null) || (attrs.getValue("virtual").equals("no"))) )
                    {
                        m_column_index_update.addElement(attrs.getValue("name"));
                        
                        if (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.MERGE_DUPLICATES)
                        {
                            // Checked for every update column, so MERGE_DUPLICATES without a
                            // lookup key fails at the first such column.
                            if (m_column_lookup.isEmpty())
                            { 
                                throw (new RuntimeException("MERGE_DUPLICATES LOADING MODE REQUIRES LOOKUP KEY")); 
                            }
                        }                        
                        
                        if ( (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.MERGE_DUPLICATES) && !m_column_lookup.contains(attrs.getValue("name")))
                        { 
                            m_column_index_merge.addElement(attrs.getValue("name"));                    
                            if (attrs.getValue("sequence")!=null)
                            {
                                m_column_sequence_merge.addElement(attrs.getValue("sequence"));
                            }
                            else
                            {
                                m_column_sequence_merge.addElement(null);
                            }
                        }
                        
                        if (attrs.getValue("sequence")!=null)
                        {
                            m_column_sequence_update.addElement(attrs.getValue("sequence"));
                        }
                        else
                        {
                            m_column_sequence_update.addElement(null);
                        }

                    }

                    if (attrs.getValue("maxsize")!=null) 
                    {
                        // Example: maxsize="10" stores "10", and with size-unit="byte" it stores
                        // "10byte"; other size-unit values store nothing.
                        if ((attrs.getValue("size-unit")==null) || (attrs.getValue("size-unit").equals("char")))                   
                        {
                            m_column_maxsize.setProperty(attrs.getValue("name"), attrs.getValue("maxsize"));
                        }
                        else if (attrs.getValue("size-unit").equals("byte"))
                        {
                            m_column_maxsize.setProperty(attrs.getValue("name"), attrs.getValue("maxsize")+"byte");
                        }
                    }

                    if (attrs.getValue("maxsize")==null && attrs.getValue("size-unit")!=null)
                    {
                        throw (new RuntimeException("SIZE-UNIT SPECIFIED WITHOUT MAXSIZE"));
                    }

                    // Links are parsed once here into XLink keys; data elements are matched
                    // against them later by name and parent.
                    if (attrs.getValue("constant-link")!=null)
                    {
                        m_islink = true;
                        m_column_link_constant.put((new XLink(attrs.getValue("constant-link"),true)), attrs.getValue("name"));
                    }

                    if (attrs.getValue("link")!=null)
                    {
                        m_islink = true;
                        m_column_link.put((new XLink(attrs.getValue("link"),false)), attrs.getValue("name"));
                    }

                }
            }

            // A query or sql applies to the most recently declared non-virtual column, which must
            // have neither a constant nor a sequence.
            if (localName.equals("query") || (localName.equals("sql")))
            {
                m_pquery = new Properties();
                m_pquery.setProperty("text",attrs.getValue("text"));
                String name = m_column_index.lastElement();
                if (m_column_constant.getProperty(name)!=null || m_column_sequence.get( m_column_index.indexOf(name) )!=null)
                {
                    throw (new RuntimeException("DETECT INCOMPATIBLE ATTRIBUTE IN QUERY/SQL"));
                }
            }

            if (localName.equals("parameter"))
            {
                // A parameter needs an id and maps it to either a column name or a constant, never
                // both.
                if (attrs.getValue("id")!=null)
                {
                    if ((attrs.getValue("col")!=null) && (attrs.getValue("constant")!=null))
                    {
                        throw (new RuntimeException("COL AND CONSTANT COEXIST IN PARAMETER"));
                    }

                    if (attrs.getValue("col")!=null)
                    {
                        m_pquery.setProperty(attrs.getValue("id"),attrs.getValue("col"));
                    }

                    else if (attrs.getValue("constant")!=null)
                    {
                        m_pquery.setProperty(attrs.getValue("id"),attrs.getValue("constant"));
                    }
                }
            }

            // Full-scope duplicate detection is scoped to one dataset/body.
            if (localName.equals("dataset") || localName.equals("body"))
            {
                m_duplicate_data = new Vector<Properties>();
            }

            // Each row or trans-unit gets empty row data and a cleared maxsize flag.
            if (localName.equals("row") || localName.equals("trans-unit"))
            {
                // PROPERTIES VARIABLE HOLDING COLUMN DATA.
                //
                m_column_data = new Properties();

                // MAXSIZE FLAG
                //
                m_maxsize_flag = null;
            }

            if (localName.equals("col"))
            {
                // COLUMN NAME.
                //
                m_column = attrs.getValue("name");

                // Remembered until proceedCol consumes and clears it.
                if (attrs.getValue("space")!=null)
                {
                    m_col_space_flag = attrs.getValue("space");
                }                   
            }

            // COLUMN VALUE FOR <trans-unit> TYPE=ATTRIBUTE OR COLUMN ITSELF.
            //
            if ( m_islink && (getXLink(localName, m_tagstack.peek(), true, false)!=null))
            {
                // An attribute-linked column is complete at its start tag, so it is processed
                // immediately; a missing attribute is treated as an empty value.
                m_column_xlink = getXLink(localName, m_tagstack.peek(), true, false);
                m_column = m_column_link.get(m_column_xlink);
                m_value = attrs.getValue(m_column_xlink.attribute);
                if (m_value==null) m_value="";
                proceedCol();
            }

            // COLUMN NAME FOR <trans-unit> TYPE=CONTENT
            if ( m_islink && (getXLink(localName, m_tagstack.peek(), false, false)!=null))
            {
                m_column_xlink = getXLink(localName, m_tagstack.peek(), false, false);
                m_column = m_column_link.get(m_column_xlink);
            }

            // CONSTANT COLUMN VALUE FOR <trans-unit> TYPE=ATTRIBUTE
            if ( m_islink && (getXLink(localName, m_tagstack.peek(), true, true)!=null))
            {
                m_column_xlink = getXLink(localName, m_tagstack.peek(), true, true);
                if (attrs.getValue(m_column_xlink.attribute)!=null)
                {
                    m_column_constant.setProperty(m_column_link_constant.get(m_column_xlink),attrs.getValue(m_column_xlink.attribute));
                }
            }

        }

        catch (Exception e)
        {
            // If cleanUp itself fails, its SQLException is thrown in place of the original
            // exception.
            try
            {
                m_dbhandler.cleanUp();
            }
            catch(SQLException sqle)
            {
                throw(new SAXException(sqle));
            }
            
            throw (new SAXException(e));
        }

        if (!m_tagstack.empty())
        {
            // Records the parent of the element about to be pushed, matching the meaning used in
            // endElement.
            m_tagstack_prev = m_tagstack.peek();
        }
        m_tagstack.push(localName);

    }






    /**
     * Finishes whatever the closing element completes: query/sql definitions, the schema
     * (statement creation), a column value, a row (binding, checks, batch), or a dataset (batch
     * execution).
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {

        try
        {  
            if (localName.equals("query")) 
            {
                // The query belongs to the last declared column, as checked when the query
                // started.
                m_column_query.put(m_column_index.lastElement() , m_pquery);
                m_pquery = null;
            }

            if (localName.equals("sql"))
            {
                m_column_sql.put(m_column_index.lastElement() , m_pquery);
                m_pquery = null;
            }

            if (localName.equals("columns"))
            { 
                // CHECK IF DATABASE IS EMPTY.
                //
                m_db_data = m_dbhandler.getDatabaseInfo(m_table, m_column_index, m_column_lookup.isEmpty());

                //
                // CREATE THE PREPARED STATEMENT.
                //
                
                if (m_dbhandler.getOptions().getLoadingMode() != LoadingMode.MERGE_DUPLICATES)
                {
                    m_dbhandler.createStatement(m_table, m_column_index, m_column_sequence);                
                }
  
                if (!(m_column_lookup.isEmpty()) && (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.UPDATE_DUPLICATES))
                {
                    m_dbhandler.createUpdateStatement(m_table, m_column_index, m_column_sequence, m_column_lookup, m_column_update);
                }             

                if (!(m_column_lookup.isEmpty()) && (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.DELETE_DUPLICATES))
                {
                    m_dbhandler.createDeleteStatement(m_table, m_column_lookup);
                }

                if (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.MERGE_DUPLICATES)
                {
                    m_dbhandler.createMergeStatement(m_table, m_column_index, m_column_sequence, m_column_lookup, m_column_update);
                }

                // Needs a lookup key, existing data and a mode other than delete or merge; the
                // same condition guards every later use of the check statement.
                if ((!(m_column_lookup.isEmpty())) && m_db_data && (m_dbhandler.getOptions().getLoadingMode() != LoadingMode.DELETE_DUPLICATES) && (!(m_dbhandler.getOptions().getLoadingMode() == LoadingMode.MERGE_DUPLICATES)))
                {
                    m_dbhandler.createCheckDuplicateStatement(m_table, m_column_lookup, m_column_index);
                }

                // Taken before sequence columns are removed, so the duplicate check sees every
                // non-virtual column.
                m_column_index_report.addAll(m_column_index);

                // Columns filled from a sequence take no data bind parameter, so they are dropped
                // from the positional lists. The paired sequence vectors were built index-aligned
                // with these lists; walking from the end keeps them aligned as elements are removed.
                for (int i = m_column_index.size() - 1; i >= 0; i--)
                {
                    if (m_column_sequence.get(i) != null)
                        m_column_index.removeElementAt(i);
                }

                for (int i = m_column_index_update.size() - 1; i >= 0; i--)
                {
                    if (m_column_sequence_update.get(i)!=null)
                        m_column_index_update.removeElementAt(i);
                }
                
                for (int i = m_column_index_merge.size() - 1; i >= 0; i--)
                {
                    if (m_column_sequence_merge.get(i)!=null)
                        m_column_index_merge.removeElementAt(i);
                }
                
            }

            // A col element or a content-linked element is complete at its end tag;
            // m_tagstack_prev is the closing element's parent here.
            if ( (localName.equals("col")) || (m_islink && getXLink(localName, m_tagstack_prev, false, false)!=null))
            {
                if (m_leaf!=null) m_value = m_leaf.toString();
                proceedCol();
            }

            // CONSTANT COLUMN VALUE FOR <trans-unit> TYPE=CONTENT
            if ( m_islink && (getXLink(localName, m_tagstack_prev, false, true)!=null))
            {
                m_column_xlink = getXLink(localName, m_tagstack_prev, false, true);
                // An empty buffer gives an empty constant rather than null.
                m_column_constant.setProperty(m_column_link_constant.get(m_column_xlink),(m_leaf!=null)?m_leaf.toString():"");
            }

            if (localName.equals("row") || localName.equals("trans-unit"))
            {    

                // LOGIC FOR DATA LOADING WILL BE HANDLED IN THE BIND DATA METHOD.
                //
                Enumeration<String> enum_columns = m_column_index.elements();
                
                while (enum_columns.hasMoreElements())
                {

                    String columnname_el = enum_columns.nextElement();

                    // bind object into database statement               
                    if ( m_column_constant.getProperty(columnname_el) != null )
                    {     
                        bindColumnData(columnname_el, m_column_index.indexOf(columnname_el)+1, m_column_type.getProperty(columnname_el), m_column_constant.getProperty(columnname_el));
                    } 

                    // Queries receive m_column_data, so values bound earlier in this row,
                    // including constants bound just before, are visible as parameters.
                    if (m_column_query.containsKey(columnname_el))
                    {
                        String data = m_dbhandler.executeQueryStatement("query", columnname_el, m_column_query.get(columnname_el),m_column_data, m_column_type);
                        bindColumnData(columnname_el, m_column_index.indexOf(columnname_el)+1, m_column_type.getProperty(columnname_el), data);
                    }
                    
                    if (m_column_sql.containsKey(columnname_el))
                    {
                        String data = m_dbhandler.executeQueryStatement("sql", columnname_el, m_column_sql.get(columnname_el),m_column_data, m_column_type); 
                        bindColumnData(columnname_el, m_column_index.indexOf(columnname_el)+1, m_column_type.getProperty(columnname_el), data);
                    }
                    
                    // bindColumnData records null as "", so a column already filled by a constant
                    // or a query that returned null is not bound twice.
                    if (m_column_data.getProperty(columnname_el)==null)
                    {
                        bindColumnData(columnname_el,  m_column_index.indexOf(columnname_el)+1, m_column_type.getProperty(columnname_el), null);
                    }

                }

                if (!(m_column_lookup.isEmpty()))
                {                 
                    Enumeration<String> enum_lookup = m_column_lookup.elements();

                    while (enum_lookup.hasMoreElements())
                    {
                        String columnname_lookup_el = enum_lookup.nextElement();
                        // Lookup values follow the update SET columns. Example: 3 update columns
                        // and lookup [K1,K2] give positions 4 and 5, which delete and merge shift
                        // back to 1 and 2.
                        bindWhereClauseData(columnname_lookup_el, m_column_index_update.size() + m_column_lookup.indexOf(columnname_lookup_el)+1, m_column_type.getProperty(columnname_lookup_el), m_column_data.getProperty(columnname_lookup_el));                  
                    }                
                }

                // Raised only after the row is bound, so the message can list the row's lookup
                // values, e.g. ( "a" "b" ).
                if (m_maxsize_flag!=null) 
                {
                    String tmp = "(";

                    Enumeration<String> enum_init = m_column_lookup.elements();
                    while (enum_init.hasMoreElements())
                    {
                        String columnname_el_init = enum_init.nextElement();
                        tmp += (" \"" + m_column_data.getProperty(columnname_el_init) + "\"");
                    }
                    tmp+=" )";

                    throw(new RuntimeException("MAXSIZE EXCEEDED: Maxsize (" + m_column_maxsize.getProperty(m_maxsize_flag) + ") given to column " + m_maxsize_flag + " exceeds at " + tmp)); 
                }

                boolean record = false;
                boolean duplicate_found = false;

                // With DUPLICATE_FULLSCOPE, each row's lookup values are compared with every earlier
                // row in this dataset. The first occurrence is kept, and later matches go to
                // storeFileDuplicate.
                if (!(m_column_lookup.isEmpty()) && m_dbhandler.getOptions().is(Options.DUPLICATE_FULLSCOPE))
                {

                    Enumeration<Properties> enum_dup = m_duplicate_data.elements();                
                    // A stored row matches only if every lookup column is equal; the first
                    // mismatching column breaks out and clears record.
                    while (enum_dup.hasMoreElements())
                    {
                        Properties stored_row = enum_dup.nextElement();                       
                        Enumeration<String> enum_init = m_column_lookup.elements();
                        while (enum_init.hasMoreElements())
                        {
                            String columnname_el = enum_init.nextElement();
                            // Stored rows hold every lookup column, because bindColumnData or
                            // proceedCol set them as the row was built.
                            if (!stored_row.getProperty(columnname_el).equals(m_column_data.getProperty(columnname_el)))
                            {
                                record = false;
                                break;
                            }
                            else
                            {
                                record = true;
                            }
                        }     
                        if (record == true) break;
                    }

                    // A file duplicate is handed to the handler; only first occurrences are kept
                    // for comparison.
                    if (record == true)
                    {
                        duplicate_found = true;
                        m_dbhandler.storeFileDuplicate(m_column_data);
                    }
                    else
                    {
                        m_duplicate_data.addElement(m_column_data);
                    }               
                }

                // The database check is skipped when the row already duplicates an earlier row in
                // the file.
                if (!duplicate_found && !(m_column_lookup.isEmpty()) && m_db_data && (m_dbhandler.getOptions().getLoadingMode() != LoadingMode.DELETE_DUPLICATES) && (m_dbhandler.getOptions().getLoadingMode() != LoadingMode.MERGE_DUPLICATES))
                {
                    duplicate_found = m_dbhandler.checkDuplicate(m_column_index_report, m_column_lookup, m_column_data, m_column_type);
                } 

                m_dbhandler.storeLoadedData(m_column_lookup, m_column_data);

                try
                {
                    // Passes the duplicate result so the handler decides whether the row joins the
                    // batch.
                    m_dbhandler.batchComplete(duplicate_found, m_db_data, m_column_data);
                } 

                catch (DuplicateException de)
                {
                    // Rebuilds the error with the row's lookup values so the failing row can be
                    // located.
                    String tmp = "(";
                    Enumeration<String> enum_init = m_column_lookup.elements();
                    while (enum_init.hasMoreElements())
                    {
                        String columnname_el_init = enum_init.nextElement();
                        tmp += (" \"" + m_column_data.getProperty(columnname_el_init) + "\"");
                    }
                    tmp+=" )";
                    throw(new DuplicateException("DUPLICATED ROW: " + "Duplicated row is detected at " + tmp));

                }

            }   

            // EXECUTE THE BATCH STATEMENT.
            //
            if (localName.equals("dataset") || localName.equals("body"))
            {    

                // IF LOOKUP IS PRESENT, DATA EXIST AND MODE IS NEITHER DELETE NOR MERGE.
                //
                if ( !(m_column_lookup.isEmpty()) && m_db_data && (m_dbhandler.getOptions().getLoadingMode() != LoadingMode.DELETE_DUPLICATES) && (m_dbhandler.getOptions().getLoadingMode() != LoadingMode.MERGE_DUPLICATES) ) m_dbhandler.cleanUpCheckDuplicate();               

                // EXECUTE THE STATEMENT.
                //
                m_dbhandler.executeBatch();
            }

        }

        catch (Exception e)
        {
            // Same cleanup and wrapping as in startElement.
            try
            {
                m_dbhandler.cleanUp();
            }
            catch(SQLException sqle)
            {
                throw(new SAXException(sqle));
            }
            throw (new SAXException(e));
        }


        // Text after this end tag and before the next start tag is ignored because the buffer is
        // gone.
        m_leaf = null;

        m_tagstack.pop();
        // After the pop, the element at size-2 is the parent of the new top, keeping
        // m_tagstack_prev consistent with startElement.
        if (m_tagstack.size()>1)
             m_tagstack_prev = m_tagstack.get(m_tagstack.size()-2);
        else 
            m_tagstack_prev=null;

    }



    /**
     * SAX may split one text node across several calls, so chunks are appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {

        if (m_leaf!=null) m_leaf.append(new String(ch, start, length));    

    }



    /**
     * Scans the constant or regular link map for a key with this element name, whose parent is
     * null (any parent) or equal to the given parent, and whose attribute is set or absent
     * according to the attribute flag. It returns the first match in the map's iteration order, or
     * null.
     */
    private XLink getXLink(String element, String parent, boolean attribute, boolean constant)
    {
        if (constant)
        {
            for(XLink l : m_column_link_constant.keySet())
            {
                if (attribute && (l.element.equals(element) && (l.parent==null || l.parent.equals(parent)) && l.attribute!=null))
                {
                   return l;        
                }

                if (!attribute && (l.element.equals(element) && (l.parent==null || l.parent.equals(parent)) && l.attribute==null))
                {
                    return l;
                }
            }     
        }

        else
        {
            for(XLink l : m_column_link.keySet())
            {
                if (attribute && (l.element.equals(element) && (l.parent==null || l.parent.equals(parent)) && l.attribute!=null))
                {
                   return l;        
                }

                if (!attribute && (l.element.equals(element) && (l.parent==null || l.parent.equals(parent)) && l.attribute==null))
                {
                    return l;
                }
            } 
        }

        return null;
    }



    /**
     * Checks maxsize, applies whitespace rules, then binds or stores the value of m_column. Size
     * is measured on the raw value before whitespace removal.
     */
    private void proceedCol() throws Exception
    {

        // VALUE EXCEEDS MAXSIZE IF APPROPRIATE.
        //
        if (m_column_maxsize.getProperty(m_column)!=null && !m_column_maxsize.getProperty(m_column).endsWith("byte") && (m_value.length() > Integer.parseInt(m_column_maxsize.getProperty(m_column))))
        {
            m_maxsize_flag = m_column;
        }

        if (m_column_maxsize.getProperty(m_column)!=null && m_column_maxsize.getProperty(m_column).endsWith("byte") && (m_value.getBytes("UTF-8").length > Integer.parseInt(m_column_maxsize.getProperty(m_column).replaceAll("byte", ""))))
        {
            m_maxsize_flag = m_column;
        }

        // REMOVE READABILITY DELIMITER.
        //
        if (m_col_space_flag!=null)
        {
            if (m_col_space_flag.equals("default")) m_value = removeReadabilityWhitespace(m_value);
        }
        else if (m_column_space.getProperty(m_column)!=null)
        {
            if (m_column_space.getProperty(m_column).equals("default")) m_value = removeReadabilityWhitespace(m_value);
        }
        else if (m_space_flag)
        {
            m_value = removeReadabilityWhitespace(m_value);
        }

        // Cleared so the next col does not inherit this override.
        m_col_space_flag = null;

        // Bound columns are also recorded in row data by bindColumnData; sequence or virtual
        // columns are only recorded, so they remain available to lookups and queries.
        if (m_column_index.indexOf(m_column)!=-1) bindColumnData(m_column, m_column_index.indexOf(m_column)+1, m_column_type.getProperty(m_column), m_value);

        if (m_column_index.indexOf(m_column)==-1) m_column_data.setProperty(m_column, m_value);
    }



    /**
     * Drops leading blanks and runs of whitespace, keeping the first blank after text. A newline
     * or carriage return after text becomes a single space. Example: "  a \n\t b  " gives "a b ",
     * with one trailing space kept.
     */
    private String removeReadabilityWhitespace(String value)
    {
        StringBuffer value_trimmed = new StringBuffer();
        // 1 after a non-whitespace character, 0 after an emitted separator or at the start.
        int value_trimmed_status = 0;

        for(int i=0; i<value.length(); i++)
        {
            switch (value.charAt(i))
            {
                case '\t':
                case ' ':
                            if (value_trimmed_status!=0)
                            {
                                value_trimmed.append(value.charAt(i));
                                value_trimmed_status = 0;
                            }
                            break;

                case '\n':
                case '\r':
                            if (value_trimmed_status!=0)
                            {
                                value_trimmed.append(' ');
                                value_trimmed_status = 0;
                            }
                            break;

                default :   
                                value_trimmed.append(value.charAt(i));
                                value_trimmed_status = 1;
            }
        }

        return value_trimmed.toString();
    }



    /**
     * Binds one value into every statement the mode uses, then records it in the row data.
     */
    private void bindColumnData(String columnname, int index, String datatype, String data) throws SQLException, FileNotFoundException, IOException, ParseException
    {

        if (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.MERGE_DUPLICATES)
        {
            // In the merge statement the lookup binds come first, so insert positions are offset
            // by the lookup size.
            m_dbhandler.bindMergeStatement(null, (m_column_lookup.size() + index), columnname, datatype, data);            
        }
        else
        {
            m_dbhandler.bindStatement(null, index, columnname, datatype, data);
        }
        
        // BIND UPDATE FOR COLUMNS USED FOR UPDATE.
        //
        if (!(m_column_lookup.isEmpty()) && (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.UPDATE_DUPLICATES) && ((m_column_update.getProperty(columnname)==null) || (m_column_update.getProperty(columnname).equals("yes"))))
        { 
            m_dbhandler.bindUpdateStatement(null, (m_column_index_update.indexOf(columnname)+1), columnname, datatype, data);
        }

        // BIND MERGE UPDATE FOR NON-LOOKUP COLUMNS USED FOR UPDATE.
        //
        if (!(m_column_lookup.isEmpty()) && (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.MERGE_DUPLICATES) && ((m_column_update.getProperty(columnname)==null) || (m_column_update.getProperty(columnname).equals("yes"))) && !m_column_lookup.contains(columnname))
        {                        
            // The merge update part follows lookup and insert binds. Example: 2 lookup columns, 4
            // insert columns and merge position 1 give bind index 7.
            m_dbhandler.bindMergeStatement(null, m_column_lookup.size() + m_column_index.size() + (m_column_index_merge.indexOf(columnname)+1), columnname, datatype, data);
        }

        // Null is recorded as "", which marks the column as filled for the null check at row end.
        if (data == null)
        {
            m_column_data.setProperty(columnname, "");
        }
        else
        {
            m_column_data.setProperty(columnname, data);
        }

    }



    /**
     * Receives the update-statement position; delete and merge subtract the update column count to
     * recover the lookup position (1-based).
     */
    private void bindWhereClauseData(String columnname, int index, String datatype, String data) throws SQLException, FileNotFoundException, IOException, ParseException
    {
        // BIND WHERE CLAUSE DATA TO UPDATE STATEMENT.
        //
        if ( (!(m_column_lookup.isEmpty())) && (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.UPDATE_DUPLICATES) ) 
        {
            m_dbhandler.bindUpdateStatement(null, index, columnname, datatype, data);
        }

        // BIND WHERE CLAUSE DATA TO DELETE STATEMENT.
        //
        if ( (!(m_column_lookup.isEmpty())) && (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.DELETE_DUPLICATES) )
        {
            m_dbhandler.bindDeleteStatement(null, (index - m_column_index_update.size()), columnname, datatype, data);
        }

        // BIND WHERE CLAUSE DATA TO MERGE STATEMENT.
        //
        if ( (!(m_column_lookup.isEmpty())) && (m_dbhandler.getOptions().getLoadingMode() == LoadingMode.MERGE_DUPLICATES) )
        {
            m_dbhandler.bindMergeStatement(null, (index - m_column_index_update.size()), columnname, datatype, data);
        }
    }



    /**
     * Case-sensitive exact match against the column names from the options.
     */
    private boolean matchNStringColumns(String strElm) {
        String[] nStringElms = m_dbhandler.getOptions().getColumns();
        
        for (String elm : nStringElms)
        {
            if (strElm.equals(elm))
                return true;
        }
        
        return false;
    }
    
    
    
    /**
     * Parsed form of a link path: an optional parent, an element name and an optional attribute. A
     * null parent matches any parent.
     */
    private class XLink
    {

        String parent;
        String element;
        String attribute;

        XLink (String tag, boolean constant)
        {
            if (tag.contains("@"))
            {
                // The attribute is the text after the last "@", and the path is everything before
                // the first "@".
                String[] split_attr = tag.split("@");
                attribute = split_attr[split_attr.length-1];
                tag = tag.substring(0, tag.indexOf("@"));
                if (tag.endsWith("/")) tag = tag.substring(0, tag.lastIndexOf("/"));
            }
            else if (tag.contains("text()"))
            {
                tag = tag.replace("/text()", "");
            }

            // LOOK FOR . AND ./ , // , / , TAG ELEMENT.
            //
            if (tag.startsWith("./"))
            {
                tag = tag.replace("./","");
            }
            if (tag.startsWith("."))
            {
                tag = tag.replace(".","");
            }
            if (tag.startsWith("//"))
            {
                parent = null;
                element = tag.replace("//","");
            }
            else if (tag.contains("/"))
            {
                // Only the first two path segments are used, as parent and element.
                String[] split_tag = tag.split("/");
                parent = split_tag[0];
                element = split_tag[1];
            }
            else if (tag.isEmpty())
            {
                parent = null;
                element = "trans-unit";
            }
            else
            {
                // Bare non-constant names are taken as children of trans-unit, while bare constant
                // names match under any parent.
                if (constant)
                    parent = null;
                else
                    parent = "trans-unit";
                element = tag;
            }            
        }

    }



}
