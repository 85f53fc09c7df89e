/*
 * Holds the settings of one DLF loader: a duplicate-row loading mode, a language tag case style,
 * thirteen on/off flags, an unload table and query, a national-string column list and a trace file
 * name. When called, init fills these from three environment variables: DLFLOADER_OPTIONS as a
 * hexadecimal bit mask, DLFLOADER_TRACEFILE and DLFLOADER_NSTRINGCOLUMNS. The set methods
 * overwrite single values afterwards. The same int codes name bits in that mask and pick a flag in
 * set(int, boolean) and is(int), and showCode prints them to standard error.
 */
package oracle.i18n.dlf;

class Options {
    // Option
    private boolean m_fPreserveWhitespace = false;
    private boolean m_dFullscope = false;
    private boolean m_reportDuplicate = false;
    private boolean m_reportFullData = false;
    private boolean m_reportLookupKeys = false;
    private boolean m_tracelog = false;
    private boolean m_tracenodata = false;
    private boolean m_simulate = false;
    private boolean m_forceNString = false;
    private boolean m_quotationmarkQuote = false;
    private boolean m_apostropheQuote = false;
    private boolean m_graveaccentQuote = false;
    private boolean m_xliffUnload = false;
    /**
     * The loading mode and tag style start at SKIP_DUPLICATES and NONE until init or a set call
     * replaces them.
     */
    private LoadingMode m_loadingMode = LoadingMode.SKIP_DUPLICATES;
    private LangTag m_LangTagStyle = LangTag.NONE;
    private String m_unloadtable = null;
    private String m_unloadquery = null;
    /**
     * This is non-null by default, and set(String[]) replaces the whole array.
     */
    private String[] m_nstringcolumns = {""};
    private String m_tracefile = null;

    // Option code
    final static int SKIP_DUPLICATES = 0x01;
    /**
     * Each mode code is one bit in the low byte, from 0x01 to 0x10, so a mask can hold several
     * mode bits at once; init settles which one applies.
     */
    final static int EXCEPTION_ON_DUPLICATES = 0x02;
    final static int UPDATE_DUPLICATES = 0x04;
    final static int DELETE_DUPLICATES = 0x08;
    final static int MERGE_DUPLICATES = 0x10;
    /**
     * Flag codes are single bits from 0x100 to 0x100000, and set(int, boolean) and is(int) accept
     * exactly these values.
     */
    final static int PRESERVE_WHITESPACE = 0x100;
    final static int DUPLICATE_FULLSCOPE = 0x200;
    final static int REPORT_DUPLICATE = 0x400;
    final static int REPORT_FULLDATA = 0x800;
    final static int REPORT_LOOKUPKEYS = 0x1000;
    final static int TRACE_LOG = 0x2000;
    final static int SIMULATE_MODE = 0x4000;
    final static int FORCE_NSTRING = 0x8000;
    final static int QUOTATIONMARK_QUOTE = 0x10000;
    final static int APOSTROPHE_QUOTE = 0x20000;
    final static int GRAVEACCENT_QUOTE = 0x40000;
    final static int XLIFF_UNLOAD = 0x80000;
    final static int TRACE_NO_DATA = 0x100000;

    // Option Code for LangTag style
    final static int NONE = 0x1000000;
    /**
     * Tag style codes are the bits 0x1000000 to 0x8000000, all below the sign bit of an int.
     */
    final static int STANDARD = 0x2000000;
    final static int UPPERCASE = 0x4000000;
    final static int LOWERCASE = 0x8000000;

    /**
     * Prints each code in hexadecimal, grouped under the bit range it belongs to; Loader.main
     * calls this for the code argument.
     */
    static void showCode() {
        System.err.println("DLFLOADER_OPTIONS CODE:");
        System.err.println("LOADING MODE (0xFF)");
        System.err.println("SKIP_DUPLICATES             = 0x" +
                           Integer.toHexString(SKIP_DUPLICATES));
        System.err.println("EXCEPTION_ON_DUPLICATES     = 0x" +
                           Integer.toHexString(EXCEPTION_ON_DUPLICATES));
        System.err.println("UPDATE_DUPLICATES           = 0x" +
                           Integer.toHexString(UPDATE_DUPLICATES));
        System.err.println("DELETE_DUPLICATES           = 0x" +
                           Integer.toHexString(DELETE_DUPLICATES));
        System.err.println("MERGE_DUPLICATES            = 0x" +
                           Integer.toHexString(MERGE_DUPLICATES));
        System.err.println("LOADING OPTIONS (0xFFFF00)");
        System.err.println("PRESERVE_WHITESPACE         = 0x" +
                           Integer.toHexString(PRESERVE_WHITESPACE));
        System.err.println("DUPLICATE_FULLSCOPE         = 0x" +
                           Integer.toHexString(DUPLICATE_FULLSCOPE));
        System.err.println("REPORT_DUPLICATE            = 0x" +
                           Integer.toHexString(REPORT_DUPLICATE));
        System.err.println("REPORT_FULLDATA             = 0x" +
                           Integer.toHexString(REPORT_FULLDATA));
        System.err.println("REPORT_LOOKUPKEYS           = 0x" +
                           Integer.toHexString(REPORT_LOOKUPKEYS));
        System.err.println("TRACE_LOG                   = 0x" +
                           Integer.toHexString(TRACE_LOG));
        System.err.println("SIMULATE_MODE               = 0x" +
                           Integer.toHexString(SIMULATE_MODE));
        System.err.println("FORCE_NSTRING               = 0x" +
                           Integer.toHexString(FORCE_NSTRING));
        System.err.println("QUOTATIONMARK_QUOTE         = 0x" +
                           Integer.toHexString(QUOTATIONMARK_QUOTE));
        System.err.println("APOSTROPHE_QUOTE            = 0x" +
                           Integer.toHexString(APOSTROPHE_QUOTE));
        System.err.println("GRAVEACCENT_QUOTE           = 0x" +
                           Integer.toHexString(GRAVEACCENT_QUOTE));
        System.err.println("XLIFF_UNLOAD                = 0x" +
                           Integer.toHexString(XLIFF_UNLOAD));
        System.err.println("TRACE_NO_DATA               = 0x" +
                           Integer.toHexString(TRACE_NO_DATA));
        System.err.println("LOADING LANGTAG (0xFF000000)");
        System.err.println("NONE                        = 0x" +
                           Integer.toHexString(NONE));
        System.err.println("STANDARD                    = 0x" +
                           Integer.toHexString(STANDARD));
        System.err.println("UPPERCASE                   = 0x" +
                           Integer.toHexString(UPPERCASE));
        System.err.println("LOWERCASE                   = 0x" +
                           Integer.toHexString(LOWERCASE));
    }

    /**
     * Values are applied in a fixed order: column list, then trace file, then bit mask. Any
     * variable that is unset leaves the current value alone.
     */
    void init() {
        String values = System.getenv("DLFLOADER_OPTIONS");
        String traceFile = System.getenv("DLFLOADER_TRACEFILE");
        // The column list is split on commas with no trimming, so "A, B" gives "A" and " B".
        String[] columns = System.getenv("DLFLOADER_NSTRINGCOLUMNS") != null
                           ? System.getenv("DLFLOADER_NSTRINGCOLUMNS").split(",")
                           : null;

        // apply system variables
        if (columns != null) {
            set(columns);
        }
        // The trace file name is stored exactly as read from the environment.
        if (traceFile != null) {
            setTraceLogFile(traceFile);
        }

        int options = 0;
        if (values != null) {
            // The value is parsed as base 16 with no prefix: "402" gives 0x402, which sets
            // EXCEPTION_ON_DUPLICATES and REPORT_DUPLICATE. A value with a 0x prefix, or one above
            // 7FFFFFFF, makes parseInt throw NumberFormatException, so no part of the mask is
            // applied, though the column list and trace file already are.
            options = Integer.parseInt(values, 16);
            // The mode checks run in the order SKIP, EXCEPTION, UPDATE, DELETE, MERGE, and each
            // one overwrites the last, so the highest mode bit wins: 0x06 leaves
            // UPDATE_DUPLICATES. With no mode bit the mode stays as it was.
            if ((options & SKIP_DUPLICATES) == SKIP_DUPLICATES) {
                set(LoadingMode.SKIP_DUPLICATES);
            }
            if ((options & EXCEPTION_ON_DUPLICATES) ==
                EXCEPTION_ON_DUPLICATES) {
                set(LoadingMode.EXCEPTION_ON_DUPLICATES);
            }
            if ((options & UPDATE_DUPLICATES) == UPDATE_DUPLICATES) {
                set(LoadingMode.UPDATE_DUPLICATES);
            }
            if ((options & DELETE_DUPLICATES) == DELETE_DUPLICATES) {
                set(LoadingMode.DELETE_DUPLICATES);
            }
            if ((options & MERGE_DUPLICATES) == MERGE_DUPLICATES) {
                set(LoadingMode.MERGE_DUPLICATES);
            }
            // Flag bits here can only turn a flag on; a clear bit leaves the flag unchanged rather
            // than setting it false.
            if ((options & PRESERVE_WHITESPACE) == PRESERVE_WHITESPACE) {
                set(PRESERVE_WHITESPACE, true);
            }
            if ((options & DUPLICATE_FULLSCOPE) == DUPLICATE_FULLSCOPE) {
                set(DUPLICATE_FULLSCOPE, true);
            }
            if ((options & REPORT_DUPLICATE) == REPORT_DUPLICATE) {
                set(REPORT_DUPLICATE, true);
            }
            if ((options & REPORT_FULLDATA) == REPORT_FULLDATA) {
                set(REPORT_FULLDATA, true);
            }
            if ((options & REPORT_LOOKUPKEYS) == REPORT_LOOKUPKEYS) {
                set(REPORT_LOOKUPKEYS, true);
            }
            if ((options & TRACE_LOG) == TRACE_LOG) {
                set(TRACE_LOG, true);
            }
            if ((options & SIMULATE_MODE) == SIMULATE_MODE) {
                set(SIMULATE_MODE, true);
            }
            if ((options & FORCE_NSTRING) == FORCE_NSTRING) {
                set(FORCE_NSTRING, true);
            }
            if ((options & QUOTATIONMARK_QUOTE) == QUOTATIONMARK_QUOTE) {
                set(QUOTATIONMARK_QUOTE, true);
            }
            if ((options & APOSTROPHE_QUOTE) == APOSTROPHE_QUOTE) {
                set(APOSTROPHE_QUOTE, true);
            }
            if ((options & GRAVEACCENT_QUOTE) == GRAVEACCENT_QUOTE) {
                set(GRAVEACCENT_QUOTE, true);
            }
            if ((options & XLIFF_UNLOAD) == XLIFF_UNLOAD) {
                set(XLIFF_UNLOAD, true);
            }
            if ((options & TRACE_NO_DATA) == TRACE_NO_DATA){
                set(TRACE_NO_DATA, true);
            }
            // Tag styles follow the same last-wins rule, so LOWERCASE beats any other style bit
            // set with it.
            if ((options & NONE) == NONE) {
                set(LangTag.NONE);
            }
            if ((options & STANDARD) == STANDARD) {
                set(LangTag.STANDARD);
            }
            if ((options & UPPERCASE) == UPPERCASE) {
                set(LangTag.UPPERCASE);
            }
            if ((options & LOWERCASE) == LOWERCASE) {
                set(LangTag.LOWERCASE);
            }
        }
    }

    /**
     * The five LoadingMode constants listed are stored, and the default branch throws
     * IllegalArgumentException for any constant not listed.
     */
    void set(LoadingMode mode) throws IllegalArgumentException{
        switch (mode) {
        case EXCEPTION_ON_DUPLICATES:
        case SKIP_DUPLICATES:
        case UPDATE_DUPLICATES:
        case DELETE_DUPLICATES:
        case MERGE_DUPLICATES:
            m_loadingMode = mode;
            break;
        default:
            throw new IllegalArgumentException("Invalid Loading Mode " +
                                               mode + "\n");
        }
    }

    /**
     * The four listed styles are stored, and any other LangTag constant throws
     * IllegalArgumentException.
     */
    void set(LangTag style) throws IllegalArgumentException{
        switch (style) {
        case NONE:
        case STANDARD:
        case UPPERCASE:
        case LOWERCASE:
            m_LangTagStyle = style;
            break;
        default:
            throw new IllegalArgumentException("Invalid casing style '" +
                style + "' for the language identifier\n");
        }
    }

    /**
     * option must be exactly one flag code. A combined mask such as 0x300, a mode code such as
     * 0x01 or a tag style code throws IllegalArgumentException, which is why init calls this once
     * per bit.
     */
    void set(int option, boolean value) throws IllegalArgumentException{
        switch (option) {
        case PRESERVE_WHITESPACE:
            m_fPreserveWhitespace = value;
            break;
        case DUPLICATE_FULLSCOPE:
            m_dFullscope = value;
            break;
        case REPORT_DUPLICATE:
            m_reportDuplicate = value;
            break;
        case REPORT_FULLDATA:
            m_reportFullData = value;
            break;
        case REPORT_LOOKUPKEYS:
            m_reportLookupKeys = value;
            break;
        case TRACE_LOG:
            m_tracelog = value;
            break;
        case SIMULATE_MODE: 
            m_simulate = value;
            break;
        case FORCE_NSTRING: 
            m_forceNString = value;
            break;
        case QUOTATIONMARK_QUOTE:
            m_quotationmarkQuote = value;
            break;
        case APOSTROPHE_QUOTE:
            m_apostropheQuote = value;
            break;
        case GRAVEACCENT_QUOTE:
            m_graveaccentQuote = value;
            break;
        case XLIFF_UNLOAD:
            m_xliffUnload = value;
            break;
        case TRACE_NO_DATA:
            m_tracenodata = value;
            break;
        default:
            throw new IllegalArgumentException("Invalid option flag '" +
                option + "' for the option.");
        }
    }

    /**
     * Stores the unload table and query as a pair; either may be null, which is also their
     * starting value.
     */
    void set(String tableName, String query) {
        m_unloadtable = tableName;
        m_unloadquery = query;
    }

    /**
     * Stores the caller's array itself rather than a copy, so later changes to it show through
     * getColumns.
     */
    void set(String[] columns) {
        m_nstringcolumns = columns;
    }

    void setTraceLogFile(String filename) {
        m_tracefile = filename;
    }

    /**
     * This is null unless setTraceLogFile was called, either directly or by init when
     * DLFLOADER_TRACEFILE is set.
     */
    String getTraceLogFile() {
        return m_tracefile;
    }

    LoadingMode getLoadingMode() {
        return m_loadingMode;
    }

    LangTag getLangTag() {
        return m_LangTagStyle;
    }

    String getTable() {
        return m_unloadtable;
    }

    String getQuery() {
        return m_unloadquery;
    }

    String[] getColumns() {
        return m_nstringcolumns;
    }

    /**
     * Returns the flag picked by one code; it accepts the same values and throws the same
     * exception as set(int, boolean).
     */
    boolean is(int option) throws IllegalArgumentException {
        switch (option) {
        case PRESERVE_WHITESPACE:
            return m_fPreserveWhitespace;
        case DUPLICATE_FULLSCOPE:
            return m_dFullscope;
        case REPORT_DUPLICATE:
            return m_reportDuplicate;
        case REPORT_FULLDATA:
            return m_reportFullData;
        case REPORT_LOOKUPKEYS:
            return m_reportLookupKeys;
        case TRACE_LOG:
            return m_tracelog;
        case SIMULATE_MODE:
            return m_simulate;
        case FORCE_NSTRING: 
            return m_forceNString;
        case QUOTATIONMARK_QUOTE:
            return m_quotationmarkQuote;
        case APOSTROPHE_QUOTE:
            return m_apostropheQuote;
        case GRAVEACCENT_QUOTE:
            return m_graveaccentQuote;
        case XLIFF_UNLOAD:
            return m_xliffUnload;
        case TRACE_NO_DATA:
            return m_tracenodata;
        default:
             throw new IllegalArgumentException("Invalid option flag '" +
                     option + "' for the option.");
        }
    }
}
