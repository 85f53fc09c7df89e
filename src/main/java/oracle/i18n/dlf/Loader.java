/*
 * Command-line front end for the DLF loader. main uses the first argument to choose one of four
 * paths: print the option code table, validate data sources, unload a table to standard output or
 * a UTF-8 file, or load data sources into the database. The load and unload paths get a connection
 * from DatabaseHandler using a password that getPassword reads from standard input, while a
 * MaskingThread overwrites the echoed characters. On each of those paths the loader is opened on
 * the connection, used, and closed before the connection is closed. Any exception in main is
 * printed to standard error rather than rethrown.
 */
package oracle.i18n.dlf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.util.Vector;

/** 
 * The <code>Loader</code> class, loads or unloads the data represented by
 * DataLoadingFile to or from the database.
 *
 * This class has static methods to get an instance of a
 * <code>DLFLoader</code>. Also this class has a console utility main method
 * to do DLF loading operations on console base.
 *
 * <XMP> Usage: java oracle.i18n.dlf.Loader [-u|-e] [-f] [-r]
 *      <connect_string> <user_name> <data_source>...
 *      java oracle.i18n.dlf.Loader [-s|-sx]
 *      <connect_string> <user_name> <file_name>
 *      <table_name> [<column_names> [<where_clause>]]
 *      java oracle.i18n.dlf.Loader [-x|-xx] <connect_string> <user_name>
 *      <table_name> [<column_names> [<where_clause>]]
 * Parameter:
 *      connect_string ... database connect string
 *      user_name      ... database user name
 * data_source    ... dlf file source
 *      file_name      ... dlf file target
 *      table_name     ... table name
 *      column_names   ... comma separated column name list
 *      where_clause   ... where clause for unloading target condition
 * Options:
 *      -u ... update on duplicate rows
 *      -e ... throw exception on duplicate rows
 *      -x ... print data in the predefined format
 *      -s ... save data in the predefined format
 *      -xx ... print data in the predefined format with xliff file type
 *      -sx ... save data in the predefined format with xliff file type
 *      -f ... check the duplicate rows on DLF file
 *      -r ... generate duplicate data log to standard out
 * Example:
 *      java oracle.i18n.dlf.Loader "myhost:1521:mydb" scott foo.xml
 *      java oracle.i18n.dlf.Loader -s 
 *      "myhost:1521:mydb" scott foo.xml foo "col1, col2" "col1 = 'AAA'"
 *      java oracle.i18n.dlf.Loader -x 
 *      "myhost:1521:mydb" scott foo "col1, col2" "col1 = 'AAA'"
 * </XMP>
 *
 */

public class Loader {
    /**
     * Returns DLF Loader Instance. Load and unload options are default.
     *
     * @return DLF Loader which implements <code>DLFLoader</code> interface.
     */
    public static DLFLoader getLoader() throws Exception {
        return (new DLFLoaderImpl());
    }

    /**
     * Package Private DLF Loader Instance with specified load and unload
     * options.
     *
     * @return DLF Loader which implements <code>DLFLoader</code> interface.
     */
    static DLFLoader getLoader(Options opt) {
        // Takes an Options that the caller has already built; Loader.main itself only uses the
        // no-argument factory, which gives default settings.
        return (new DLFLoaderImpl(opt));
    }

    /**
     * Arguments are checked in a fixed order: the word code first, then a minimum of two
     * arguments, then the -v, unload and load modes. A usage error prints the help text and exits
     * with status 0.
     */
    public static void main(String[] args) throws Exception {
        boolean xliffMode = false;
        String uri = null;
        String user = null;
        String pwd = null;
        String table = null;
        String file = null;
        String where = null;
        String[] column = null;
        // Data-source arguments are collected in command-line order during parsing and loaded in
        // that same order once the connection is open.
        Vector src = new Vector();

        // Option
        boolean reportDup = false;
        // Both -a and -k set this, so either one makes the load loop write the loaded-data log
        // after each source.
        boolean reportAlldata = false;
        try {
            // This is checked before the length test, so the single argument code is enough to
            // print the DLFLOADER_OPTIONS bit table.
            if (args.length > 0 && args[0].equals("code")) {
                Options.showCode();
                return;
            } 
            if (args.length < 2) {
                usage();
                System.exit(0);
            }
            // Validation opens no connection and asks for no password; every argument after -v is
            // a source, so -v followed by one source is the smallest accepted form.
            if (args[0].equals("-v")) {
                DLFLoader loader = getLoader();
                for (int i=1; i< args.length; i++) {
                    String s = args[i];
                    URL url = null;
                    // A readable local path is passed on as a file name; anything else must parse
                    // as a URL, otherwise the MalformedURLException ends the run through the outer
                    // catch.
                    if ((new File(s)).canRead()) {
                        loader.validate(s);
                    } else {
                        url = new URL(s);
                        if (url.openConnection() == null) {
                                throw new RuntimeException ("Bad datasource: "+s+"\n");
                        }
                        loader.validate(url);
                    }
                }
                loader.close();
                return;
            } else if (args[0].equals("-x") || args[0].equals("-s") ||
                       args[0].equals("-xx") || args[0].equals("-sx")) {
                // Unloading needs a connect string, a user and a table, and also a target file for
                // -s and -sx, hence a minimum of four or five arguments.
                if (args.length < 4 ||
                    ((args[0].equals("-s") || args[0].equals("-sx")) &&
                     args.length < 5)) {
                    usage();
                    System.exit(0);
                }
                uri = args[1];
                user = args[2];
                pwd = new String(getPassword(System.in, "Password: "));
                // This is the index of the next positional argument, and it moves past a file name
                // only for -s and -sx. Example: -s host scott foo.xml foo "col1, col2" "col1 =
                // 'AAA'" gives file foo.xml, table foo, columns col1 and col2, and the where
                // clause col1 = 'AAA'.
                int nArg = 3;

                if (args[0].equals("-s") || args[0].equals("-sx")) {
                    file = args[nArg++];
                }
                table = args[nArg++];

                if (nArg < args.length) { 
                    // All spaces are removed before splitting, so "col1, col2" becomes col1 and
                    // col2. A where clause is read only when a column list comes before it.
                    column = args[nArg++].replaceAll(
                        " ", "").split(",");
                }
                if (nArg < args.length) {
                    where = args[nArg++];
                }

                DLFLoader loader = getLoader();
                Connection conn = DatabaseHandler.getConnection(uri, user, pwd);
                loader.open(conn);

                Writer w;
                // Without a file name the data goes to standard output; with one, the file is
                // created or overwritten and written as UTF-8.
                if (file == null) {
                    w = new PrintWriter(System.out);
                } else {
                    w = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(file), "UTF8"));
                }
                // -xx and -sx differ from -x and -s only in passing xliffMode as true to unload.
                if (args[0].equals("-xx") || args[0].equals("-sx"))
                    xliffMode = true;
                // The unload overload is chosen by how many of the optional arguments were given.
                if (column == null) {
                    // Neither a column list nor a where clause was given.
                    loader.unload(table, w, xliffMode);
                } else if (where == null) {
                    // No where clause was given.
                    loader.unload(table, column, w, xliffMode);
                } else {
                    loader.unload(table, column, where, w, xliffMode);
                }
                // The loader is closed before the connection it was opened on.
                loader.close();
                conn.close();
                return;
            }

            // Loading needs a connect string, a user and at least one source. An option flag also
            // counts toward the three, so "-u host user" passes this check, loads nothing and
            // reports 0 rows.
            if (args.length < 3) {
                usage();
                System.exit(0);
            }

            int i;
            DLFLoader loader = getLoader();

            // Options and positional arguments may be mixed. Any argument that starts with '-' and
            // is two or three characters long is an option; every other argument fills the connect
            // string, then the user, then the sources. Loading-mode flags overwrite each other, so
            // the last one given wins.
            for (i=0; i<args.length; i++) {
                if (args[i].charAt(0) == '-' && 
                    (args[i].length() == 2 || args[i].length() == 3)) {
                    // The option letter is lowercased, so -U acts the same as -u.
                    char op = Character.toLowerCase(args[i].charAt(1));
                    char fop = '\0';
                    // For -l and -q the third letter chooses the variant; for two-letter options
                    // it stays '\0'.
                    if (args[i].length() == 3)
                        fop = Character.toLowerCase(args[i].charAt(2));
                    switch (op) {
                        case 'e':
                            loader.setLoadingMode(
                                LoadingMode.EXCEPTION_ON_DUPLICATES);
                            break;
                        case 'u':
                            loader.setLoadingMode(
                                LoadingMode.UPDATE_DUPLICATES);
                            break;
                        case 'd':
                            loader.
                                setLoadingMode(LoadingMode.DELETE_DUPLICATES);
                            break;
                        case 'm':
                            loader.
                                setLoadingMode(LoadingMode.MERGE_DUPLICATES);
                            break;
                        case 'f':
                            loader.setDuplicateFullScope(true);
                            break;
                        case 'r':
                            loader.setReportDuplicate(true);
                            reportDup = true;
                            break;
                        case 'a':
                            loader.setReportFullData(true);
                            reportAlldata = true;
                            break;
                        case 'k':
                            loader.setReportLookupKeys(true);
                            reportAlldata = true;
                            break;
                        case 't':
                            loader.setTraceLog(true);
                            break;
                        case 'l':
                            // For both -l and -q, a missing or unrecognized third letter leaves
                            // the setting unchanged and raises no error.
                            if (fop != '\0') {
                                if (fop == 's') {
                                    loader.setNormalizeLangTag(
                                            LangTag.STANDARD);
                                } else if (fop == 'u') {
                                    loader.setNormalizeLangTag( 
                                            LangTag.UPPERCASE);
                                } else if (fop == 'l') {
                                    loader.setNormalizeLangTag(
                                            LangTag.LOWERCASE);
                                }
                            }
                            break;
                        case 'q':
                            if (fop != '\0') {
                                if (fop == 'q') {
                                    loader.setQuotationMarkQuote(true);
                                } else if(fop == 'a') {
                                    loader.setApostropheQuote(true);
                                } else if(fop == 'g') {
                                    loader.setGraveAccentQuote(true);
                                }
                            }
                            break;
                        case 'w':
                            loader.setPreserveWhitespace(true);
                            break;
                        case 'z':
                            loader.setSimulateMode(true);
                            break;
                        case 'n':
                            loader.setForceNString(true);
                            break;
                        // Any other letter stops the run before a connection is made, through the
                        // outer catch.
                        default:
                            throw new RuntimeException(
                                "Unrecognized option -" + op);
                    }
                } else {
                    if (uri == null) {
                        uri = args[i];
                    } else if (user == null) {
                        user = args[i];
                    } else {
                        src.addElement(args[i]);
                    }
                }
            }
            // The password is asked for only after every option has been parsed, so an unknown
            // option fails without a prompt.
            Connection conn = DatabaseHandler.getConnection(uri, user,
                new String(getPassword(System.in, "Password: ")));
            loader.open(conn);

            int total = 0;
            // Sources are loaded one at a time on the same connection, and the row count returned
            // by each load is added to total.
            for (i=0; i<src.size(); i++) {
                String s = (String)src.elementAt(i);
                URL url = null;
                // This uses the same file-or-URL rule as validation.
                if ((new File(s)).canRead()) {
                    total += loader.load(s);
                } else {
                    url = new URL(s);
                    if (url.openConnection() == null) {
                        throw new RuntimeException ("Bad datasource: "+s+"\n");
                    }
                    total += loader.load(url);
                }

                // Logs are written after each source, so each report follows the load that
                // produced it; each write uses a new PrintWriter on standard output.
                if (reportDup) {
                    loader.writeDuplicateLog(new PrintWriter(System.out));
                }
                if (reportAlldata) {
                    loader.writeLoadedDataLog(new PrintWriter(System.out));
                }
            }
            loader.close();
            conn.close();
            // This is reached only if every source loaded without an exception.
            System.out.println(total + " rows upload complete.");
        } catch (Exception e){
            // Every failure, including bad options, bad sources and connection errors, is printed
            // here, and main then returns normally.
            e.printStackTrace(System.err);
        }
    }
    /**
     * Reads one line from the stream as the password, without its line ending, while a
     * MaskingThread started here prints the prompt and keeps overwriting echoed characters with
     * '*'. The line ends at '\n', at '\r\n', at '\r' followed by end of stream, or at end of
     * stream.
     */
    private static char[] getPassword (InputStream in, String msg) throws IOException {
      // using a mask (asterisk) to hide password

      MaskingThread et = new MaskingThread(msg);
      Thread mask = new Thread(et);
      mask.start();

      char [] lineBuffer;
      char [] buf;

      // buf and lineBuffer start as the same 128-char array, and room counts the free slots left
      // in it.
      buf = lineBuffer = new char[128];

      int room = buf.length;
      int offset = 0;
      int c;

      loop:
      while (true) {
        c = in.read();
        switch (c) {
          // new line or EOF.
          case -1:
          case '\n':
            break loop;
          // A carriage return ends the line only when '\n' or end of stream follows it. Otherwise
          // the byte read ahead is pushed back and control falls through to default, which stores
          // the '\r' as a password character.
          case '\r':
            int c2 = in.read();
            if ((c2 != '\n') && (c2 != -1)) {
              // The wrapper replaces only the local reference, so the pushed-back byte is returned
              // by the next in.read() in this loop.
              if (!(in instanceof PushbackInputStream)) {
                in = new
                PushbackInputStream(in);
              }
              ((PushbackInputStream)in).unread(c2);
            }
            else
            break loop;
          default:
            // When room goes negative the buffer grows by 128. After 128 characters, offset is
            // 128, the new array has 256 slots and room becomes 127, one less to cover the
            // character stored just below. The old array is blanked so that it keeps no password
            // characters.
            if (--room < 0) {
              buf = new char[offset + 128];
              room = buf.length - offset - 1;
              System.arraycopy(lineBuffer, 0, buf, 0, offset);
              java.util.Arrays.fill(lineBuffer, ' ');
              lineBuffer = buf;
            }
            // Each value from read() is cast straight to char, so the input is taken byte by byte
            // without any charset decoding.
            buf[offset++] = (char)c;
            break;
        }
      }

      // Clearing the flag ends the masking loop before the method returns.
      et.stopMasking();
 
      // An empty line is an empty password.
      if (offset == 0) {
        return new char[0];
      }
      // The result is a copy sized to the password. At this point buf and lineBuffer refer to the
      // same array, which is then blanked.
      char [] ret = new char[offset];
      System.arraycopy(buf, 0, ret, 0, offset);
      java.util.Arrays.fill(lineBuffer, ' ');
      return ret;
}

    /**
     * Prints the help text to standard error; main calls it and then exits with status 0 whenever
     * too few arguments are given for the chosen mode.
     */
    private static void usage() {
        System.err.println("Usage:");
        System.err.print("java oracle.i18n.dlf.Loader [-u|-e|-d|-m]");
        System.err.
            println(" [-f] [-w] [-r] [-z] [-a] [-k] [-t] [-ls|-lu|-ll] [-qq|-qa|-qg]");
        System.err.
            println(" <connect_string> <user_name> <data_source>... ");
        System.err.println("java oracle.i18n.dlf.Loader [-s|-sx]");
        System.err.
            print(" <connect_string> <user_name> <file_name>");
        System.err.
            println(" <table_name> [<column_names> [<where_clause>]]");
        System.err.println("java oracle.i18n.dlf.Loader [-x|-xx]");
        System.err.
            print(" <connect_string> <user_name>");
        System.err.
            println(" <table_name> [<column_names> [<where_clause>]]");
        System.err.println("java oracle.i18n.dlf.Loader -v <data_source>...");
        System.err.println("java oracle.i18n.dlf.Loader code");
        System.err.println("Parameter:");
        System.err.println(" connect_string ... database url");
        System.err.println(" user_name      ... database user name");
        System.err.println(" data_source    ... dlf file source");
        System.err.println(" file_name      ... dlf file target");
        System.err.println(" table_name     ... table name");
        System.err.print(" column_names   ... column name list with");
        System.err.println(" comma separator");
        System.err.print(" where_clause   ... where clause for unloading");
        System.err.println(" target condition");
        System.err.print(" code           ... display hex code set for");
        System.err.println(" DLFLOADER_OPTIONS system environment");
        System.err.println("Options:");
        System.err.println(" -u ... update on duplicate rows");
        System.err.println(" -e ... throw exception on duplicate rows");
        System.err.println(" -x ... print data in the predefined format");
        System.err.println(" -s ... save data in the predefined format");
        System.err.println(" -xx ... print data in the predefined" +
            " format with xliff file type");
        System.err.println(" -sx ... save data in the predefined" +
            " format with xliff file type");
        System.err.println(" -v ... validate the schema for dlf file");
        System.err.println(" -d ... delete and insert on duplicate rows");
        System.err.println(" -m ... insert or update on duplicate rows using merge query");
        System.err.println(" -f ... check the duplicate rows on DLF file");
        System.err.println(" -w ... preserve the whitespace on data");
        System.err.println(" -r ... generate duplicate data log to standard out");
        System.err.println(" -z ... simulate the load operation, do not perform"
                         + " database operation");
        System.err.println(" -n ... force to use setNString method when loading data");
        System.err.println(" -a ... generate all loaded data log to standard out");
        System.err.println(" -k ... generate loaded lookup key data log to standard out");
        System.err.println(" -t ... generate trace log for all queries to standard out");
        System.err.println(" -qq / -qa / -qg ... quote database object name by "
                         + "quotation mark, apostrophe, grave accent");
        System.err.print(" -ls / -lu / -ll ... style of normalizing the case, ");
        System.err.print("valid options are -ls, -lu and -ll for standard, "); 
        System.err.println("uppercase and lowercase, respectively.");
        System.err.println("Example:");
        System.err.print("> java oracle.i18n.dlf.Loader \"myhost:1521:mydb\"");
        System.err.println(" scott foo.xml ");
        System.err.print("> java oracle.i18n.dlf.Loader -s ");
        System.err.print("\"myhost:1521:mydb\"");
        System.err.print(" scott foo.xml foo \"col1, col2\" ");
        System.err.println("\"col1 = 'AAA'\"");
        System.err.print("> java oracle.i18n.dlf.Loader -x ");
        System.err.print("\"myhost:1521:mydb\"");
        System.err.print(" scott foo \"col1, col2\" ");
        System.err.println("\"col1 = 'AAA'\"");
        System.err.println("> java oracle.i18n.dlf.Loader -v foo.xml");
    }
}
