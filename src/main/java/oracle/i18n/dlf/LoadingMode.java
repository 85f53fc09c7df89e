package oracle.i18n.dlf;

/**
 * The <code>LoadingMode</code> enum contains available mode for duplicate
 * rows in DLF file.
 * The mode is used to manage the duplicate rows before inserting into
 * database as below.
 *
 *   <UL>
 *   <LI>SKIP_DUPLICATES: Do not load the duplicate rows in DLF Data. If DLF
 *       data has duplicate rows of DB data, that row should not load to DB.
 *   <LI>UPDATE_DUPLICATES: Update the duplicate rows between DLF Data and DB
 *       with DLF Data. If DLF data has duplicate rows of DB data, DB data
 *       should be updated to DLF data.
 *   <LI>EXCEPTION_ON_DUPLICATES: Throw an Exception when duplicate rows are
 *       encountered.
 *   </UL>
 *
 */
public enum LoadingMode {
    /**
     * Do not load the duplicate rows in DLF Data.
     */
    SKIP_DUPLICATES,
    /**
     * Update the duplicate rows between DLF Data and DB with DLF Data.
     */
    UPDATE_DUPLICATES,
    /**
     * Throw an Exception when duplicate rows are encountered.
     */
    EXCEPTION_ON_DUPLICATES,
    /**
     * Delete A row and insert B row when duplicate rows are encountered.
     */
    DELETE_DUPLICATES,

    /**
     * Insert or update A row using merge query regardless of A row is duplicate or not 
     */
    MERGE_DUPLICATES;
}
