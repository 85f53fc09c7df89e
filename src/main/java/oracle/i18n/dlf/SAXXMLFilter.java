/*
 * Fills a skeleton XML document with database content while it is parsed: each SAX start event is
 * checked by local name and either forwarded unchanged or expanded into elements built from JDBC
 * data. A table element gets the configured table name, lookup-key gets one column element per
 * primary-key column, columns runs the configured query and describes each result column, and
 * dataset or body writes every result row. The query's statement, result set and metadata are kept
 * in fields, so columns must start before dataset or body, and the end of dataset or body closes
 * them. The XLIFF_UNLOAD option switches the row output from row and col elements to trans-unit
 * elements holding source and target.
 */
package oracle.i18n.dlf;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Sits between a parent XMLReader and the handlers set on this filter; characters and other events
 * it does not override pass through XMLFilterImpl unchanged.
 */
final
class SAXXMLFilter extends XMLFilterImpl
{
  /**
   * Supplies the JDBC connection and the options (table name, query, XLIFF_UNLOAD flag) that are
   * read on each event.
   */
  DatabaseHandler     m_dbhandler    = null;

  /**
   * Opened at the start of columns, read to its end at the start of dataset or body, and closed at
   * the end of dataset or body.
   */
  ResultSet           m_rs           = null;

  /**
   * Column numbers run from 1 to getColumnCount, as JDBC requires.
   */
  ResultSetMetaData   m_rsmd         = null;

  /**
   * Owns m_rs; it is closed with it at the end of dataset or body, or in the catch of startElement
   * on failure.
   */
  Statement           m_stmt         = null;

  /**
   * h must hold a usable connection by the time lookup-key or columns is parsed.
   */
  SAXXMLFilter(
    XMLReader           parent,
    DatabaseHandler     h
  ) throws SAXException
  {
    super(parent);
    m_dbhandler = h;
  }

  public final
  void startElement(
    String              uri,
    String              localName,
    String              qName,
    Attributes          atts
  ) throws SAXException
  {
    try
    {
      if( localName.equals("table") )
      {
        // The incoming attributes are dropped, so the forwarded table element carries only name; a
        // table option EMP gives name="EMP".
        AttributesImpl newatts = new AttributesImpl();

        // Add the attribute table name
        newatts.addAttribute(
          uri, localName, "name", "ENTITY", m_dbhandler.getOptions().getTable());
        super.startElement(uri, localName, qName, newatts);
      }
      else if( localName.equals("lookup-key") )
      {
        super.startElement(uri, localName, qName, atts);
        // Catalog and schema are passed as null, so the driver does not narrow the key search by
        // them.
        ResultSet rs =
          m_dbhandler.getConnection().getMetaData().getPrimaryKeys(
            null, null, m_dbhandler.getOptions().getTable());

        while( rs.next() )
        {
          // columns
          AttributesImpl newatts = new AttributesImpl();

          // Add an attribute for column
          newatts.addAttribute(
            uri, localName, "name", "ENTITY", rs.getString("COLUMN_NAME"));

          // Only the qualified name changes with XLIFF_UNLOAD; uri and localName stay those of
          // the enclosing element.
          if(m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
          {
            super.startElement(uri, localName, "dlf:column", newatts);
            super.endElement(uri, localName, "dlf:column");
          }
          else
          {
            super.startElement(uri, localName, "column", newatts);
            super.endElement(uri, localName, "column");
          }
        }

        rs.close();
      }
      else if(localName.equals("columns"))
      {
        super.startElement(uri, localName, qName, atts);
        // The statement stays open after this element, because its result set is read later when
        // dataset or body starts.
        m_stmt = m_dbhandler.getConnection().createStatement();
        String query = m_dbhandler.getOptions().getQuery();
        m_rs = m_stmt.executeQuery(query);
        m_rsmd = m_rs.getMetaData();

        // Each result column becomes an empty column element with its name and a type word from
        // getTypes.
        for( int i=1; i <= m_rsmd.getColumnCount(); i++ )
        {
          // With XLIFF_UNLOAD, column 1 links to the unit id and column 2 to the target text,
          // matching how rows are written below.
          AttributesImpl newatts = new AttributesImpl();

          // Add an attribute for column
          newatts.addAttribute(
            uri, localName, "name", "ENTITY", m_rsmd.getColumnName(i));

          // Add an attribute for column type
          newatts.addAttribute(
            uri, localName, "type", "ENTITY", getTypes(m_rsmd.getColumnType(i)));

          // Add an attribute for the link to the resource entry
          if( i == 1 && m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD) )
            newatts.addAttribute(uri, localName, "link", "ENTITY", "@id");
          if( i == 2 && m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD) )
            newatts.addAttribute(uri, localName, "link", "ENTITY", "target/text()");

          if(m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
          {
            super.startElement(uri, localName, "dlf:column", newatts);
            super.endElement(uri, localName, "dlf:column");
          }
          else
          {
            super.startElement(uri, localName, "column", newatts);
            super.endElement(uri, localName, "column");
          }
        }
      }
      else if( localName.equals("dataset") ||
               localName.equals("body") )
      {
        // m_rs must already be open from an earlier columns element; this loop reads it to its
        // end.
        super.startElement(uri, localName, qName, atts);

        // rows
        while( m_rs.next() )
        {
          // Without XLIFF_UNLOAD each row becomes row with one col per column. With it, column 1
          // becomes the trans-unit id, column 2 fills both source and target, and columns from 3
          // on get col elements.
          if(!m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
          {
            // Each row element reuses the attributes of the enclosing dataset or body element.
            super.startElement(uri, localName, "row", atts);
          }

          for( int i=1; i <= m_rsmd.getColumnCount(); i++ )
          {
            // columns
            AttributesImpl newatts = new AttributesImpl();
            String colname = m_rsmd.getColumnName(i);
            if(!m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
            {
              newatts.addAttribute(uri, localName, "name", "ENTITY", colname);

              super.startElement(uri, localName, "col", newatts);
            }
            else
            {
              // In XLIFF mode column 1 opens nothing here; its value is read first and becomes the
              // trans-unit id below.
              if( i == 2 &&
                  m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
              {
                super.startElement(uri, localName, "source", null);
              }
              else if( i > 2 &&
                       m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
              {
                // Add an attribute for column
                newatts.addAttribute(uri, localName, "name", "ENTITY", colname);
                super.startElement(uri, localName, "col", newatts);
              }
            }

            // A null value means no character content is written for this column.
            String s = DatabaseHandler.getDatabaseData(i, m_rsmd.getColumnType(i), m_rs);
            // Example: in XLIFF mode a row ("msg1", "Hello", "x") yields trans-unit id="msg1"
            // holding source Hello, target Hello, then col holding x; a null first column gives
            // id="".
            if( i == 1 && m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD) )
            {
              // Add an attribute for ID
              newatts.addAttribute(
                 uri, localName, "id", "ENTITY", ((s==null) ? "" : s));
              super.startElement(uri, localName, "trans-unit", newatts);
            }
            else
            {
              if( s != null )
              {
                // characters takes a char array, so the string is copied into an array of exactly
                // its length.
                char[] c = new char[s.length()];
                s.getChars(0, c.length, c, 0);

                if( i == 2 &&
                    m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
                {
                  // The same characters are sent twice, so target starts as a copy of source.
                  super.characters(c, 0, c.length); // Add content
                  super.endElement(uri, localName, "source");
                  super.startElement(uri, localName, "target", null);
                  super.characters(c, 0, c.length); // Add content
                }
                else if( !m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD) ||
                         i > 2 &&
                         m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
                {
                  super.characters(c, 0, c.length); // Add content
                }
              }

              if( s != null &&
                  i == 2 &&
                  m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
              {
                super.endElement(uri, localName, "target");
              }
              else if( s == null &&
                       i == 2 &&
                       m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
              {
                // A null second column still closes source and adds an empty target, so each
                // trans-unit keeps both elements.
                super.endElement(uri, localName, "source");
                super.startElement(uri, localName, "target", null);
                super.endElement(uri, localName, "target");
              }
              else if( !m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD) )
              {
                // col is closed whether or not the value was null, so a null value yields an empty
                // col.
                super.endElement(uri, localName, "col");
              }
              else if( i > 2 &&
                       m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
              {
                super.endElement(uri, localName, "col");
              }
            }
          }

          if(!m_dbhandler.getOptions().is(Options.XLIFF_UNLOAD))
          {
            super.endElement(uri, localName, "row");
          }
          else
          {
            // Closes the trans-unit that column 1 opened, once per row after all its columns.
            super.endElement(uri, localName, "trans-unit");
          }
        }
      }
      else
      {
        super.startElement(uri, localName, qName, atts);
      }
    }
    catch( Exception e )
    {
      // Any failure, including SQL errors and unsupported column types, is wrapped so the parse
      // stops with it. The statement opened when columns started, and its result set, are closed,
      // since endElement of dataset or body is not reached.
      try
      {
        if( m_stmt != null )
          m_stmt.close();
      }
      catch( Exception ce )
      {
        // A failure while closing is attached to the original exception instead of replacing it.
        e.addSuppressed(ce);
      }
      throw new SAXException(e);
    }
  }

  public final
  void endElement(
    String              uri,
    String              localName,
    String              qName
  ) throws SAXException
  {
    try
    {
      // Releases the query's result set and statement once the rows are written; both were set
      // when columns started.
      if( localName.equals("dataset") ||
          localName.equals("body") )
      {
        m_rs.close();
        m_stmt.close();
      }

      // The end event is forwarded for every element, after any closing above.
      super.endElement(uri, localName, qName);
    }
    catch( Exception e )
    {
      throw new SAXException(e);
    }
  }

  /**
   * Maps a JDBC type code to one of four type words: binary (CLOB and NCLOB included), dateTime,
   * number or string; any other code, such as Types.BOOLEAN, throws RuntimeException, which
   * startElement wraps in a SAXException.
   */
  private
  String getTypes(
    int          colType
  )
  {
    String result = null;

    switch (colType)
    {
      case Types.BINARY:
      case Types.BLOB:
      case Types.CLOB:
      case Types.NCLOB:
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
        result = "binary";
        break;

      case Types.TIMESTAMP:
      case Types.TIME:
      case Types.DATE:
        result = "dateTime";
        break;

      case Types.BIT:
      case Types.BIGINT:
      case Types.DECIMAL:
      case Types.DOUBLE:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.NUMERIC:
      case Types.FLOAT:
      case Types.TINYINT:
      case Types.REAL:
        result = "number";
        break;

      case Types.CHAR:
      case Types.LONGVARCHAR:
      case Types.VARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
        result = "string";
        break;

      default:
        throw new RuntimeException("UNSUPPORTED COLUMN TYPE");
    }

    return result;
  }
}
