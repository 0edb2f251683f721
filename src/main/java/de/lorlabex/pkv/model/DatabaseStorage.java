package de.lorlabex.pkv.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class DatabaseStorage.
 *
 * @param <DataType> the generic type
 */
public abstract class DatabaseStorage<DataType extends AbstractEntity> implements IStorage<DataType> {

    /** TODO: Zukünftig kleines Problem, da ja ein Memory Leak drohen kann... */
    protected final Map<Integer, DataType> itemCache = new HashMap<Integer, DataType>();

    /** The storage manager. */
    protected IStorageManager storageManager;

    /** The connection. */
    protected Connection connection;

    /**
     * Gets the insert.
     *
     * @return the insert
     */
    protected PreparedStatement getInsert() {
        // The insert statement is prepared on first use and reused for every later insert. If
        // preparing fails, the error is printed and null is returned, and the next call tries
        // again.
        if (psInsert == null) {
            try {
                psInsert = prepareInsert();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return psInsert;
    }

    /**
     * Prepare insert.
     *
     * @return the prepared statement
     * @throws SQLException the sQL exception
     */
    protected abstract PreparedStatement prepareInsert() throws SQLException;

    /**
     * Prepare update.
     *
     * @return the prepared statement
     * @throws SQLException the sQL exception
     */
    protected abstract PreparedStatement prepareUpdate() throws SQLException;

    /**
     * Gets the update.
     *
     * @return the update
     */
    protected PreparedStatement getUpdate() {
        // Same lazy preparation as the insert statement. A failure returns null and is retried on
        // the next call.
        if (psUpdate == null) {
            try {
                psUpdate = prepareUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return psUpdate;
    }

    /** The ps insert. */
    private PreparedStatement psInsert;

    /** The ps update. */
    private PreparedStatement psUpdate;

    /**
     * Instantiates a new database storage.
     *
     * @param storageManager the storage manager
     */
    public DatabaseStorage(IStorageManager storageManager) {
        super();
        this.storageManager = storageManager;
        // The connection is captured once here, so the manager must connect before any storage is
        // constructed.
        this.connection = storageManager.getConnection();
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorage#getById(int)
     */
    @Override
    public DataType getById(int id) {
        // A cache hit answers without a query. Only entities that a subclass has put into
        // itemCache can be found this way.
        if (itemCache.containsKey(id)) {
            return itemCache.get(id);
        }
        List<DataType> resultList = get("ID=" + id);
        // Any row count other than exactly one, including an unknown id, yields null.
        if (resultList.size() == 1) {
            return resultList.get(0);
        } else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorage#getAll()
     */
    @Override
    public List<DataType> getAll() {
        // An empty cache triggers a full query. Otherwise the cached values are returned in a new
        // list, so callers can change the list without touching the cache.
        if (itemCache.size() == 0) {
            return get(null);
        } else {
            return new ArrayList<DataType>(itemCache.values());
        }
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorage#delete(de.lorlabex.pkv.model.AbstractEntity)
     */
    @Override
    public void delete(DataType object) {
        try (PreparedStatement delStmt = connection
                .prepareStatement("DELETE FROM " + getTableName() + " WHERE ID=?")) {
            delStmt.setInt(1, object.getId());
            executeStatement(delStmt);
            // Otherwise getAll would still return the deleted entity from the cache.
            itemCache.remove(object.getId());
        } catch (SQLException e) {
            // The caller must not take the entity for deleted, for example remove its table row.
            throw new RuntimeException(e);
        }
    }

    /**
     * Execute statement.
     *
     * @param statement the statement
     * @return always 1
     * @throws SQLException the sQL exception
     */
    protected int executeStatement(String statement) throws SQLException {
        // This uses the manager's current connection rather than the field captured at
        // construction, and it returns 1 whatever the statement affected.
        Statement sta = storageManager.getConnection().createStatement();
        sta.execute(statement);
        sta.close();
        System.out.println("Statement executed: " + statement);
        return 1;
    }

    /**
     * Execute statement and returns ID if one is generated.
     *
     * @param statement the statement
     * @return The (first) generated ID, or 0 if none
     * @throws SQLException the sQL exception
     */
    protected int executeStatement(PreparedStatement statement) throws SQLException {
        statement.executeUpdate();

        // Keys only come back for statements prepared with RETURN_GENERATED_KEYS. Without a
        // generated key the result is 0.
        ResultSet rs = statement.getGeneratedKeys();

        if (rs != null && rs.next()) {
            return rs.getInt(1);
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorage#createTable()
     */
    @Override
    public void createTable() {
        try {

            // An existing table is left untouched, so createTable can run on every start.
            if (tableExists(getTableName())) {
                System.out.println(String.format("Table %s does already exist.", getTableName()));
                return;
            }

            try (PreparedStatement createTableStmt = connection
                    .prepareStatement(getCreateTableStatement())) {
                createTableStmt.execute();
            }
            System.out.println(String.format("Table %s successfully created.", getTableName()));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Table exists.
     *
     * @param tableName the table name
     * @return true, if successful
     * @throws SQLException the sQL exception
     */
    protected boolean tableExists(String tableName) throws SQLException {
        DatabaseMetaData dmd = connection.getMetaData();
        ResultSet rs = null;
        try {
            // Derby stores unquoted identifiers in upper case, so the table "Image" is looked up
            // as "IMAGE".
            rs = dmd.getTables(null, null, tableName.toUpperCase(), null);
            if (rs.next()) {
                return true;
            }
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Gets the table name.
     *
     * @return the table name
     */
    protected abstract String getTableName();

    /**
     * Gets the creates the table statement.
     *
     * @return the creates the table statement
     */
    protected abstract String getCreateTableStatement();

    /**
     * Builds a part of the SQL search clause for fulltext search
     *
     * @param value that should be in one of the given fields
     * @param fieldList that should be queried
     * @return SQL search substring for example "UPPER(REFERENZ) like UPPER('%12%') or UPPER(PRICE) like UPPER('%12%') "
     */
    protected String buildSearchString(String value, String... fieldList) {
        // FIELDS
        StringBuilder sb = new StringBuilder();

        // Quote characters are doubled so the value stays inside the SQL literal
        String escapedValue = String.valueOf(value).replace("'", "''");

        // TODO: Bei zu langen Such-Querys lieber abbrechen...
        for (String s : fieldList) {
            // Fields A and B with value 12 give "UPPER(A) like UPPER('%12%') or UPPER(B) like
            // UPPER('%12%') ". A null value searches for the text "null".
            sb.append("UPPER(");
            sb.append(s);
            sb.append(") like UPPER('%");
            sb.append(escapedValue);
            sb.append("%') or ");
        }

        // Cutting three characters removes the last "or" and leaves its leading space. An empty
        // field list makes the index negative and throws StringIndexOutOfBoundsException.
        return sb.substring(0, sb.length() - 3);
    }

    /**
     * Gets the fulltext query.
     *
     * @param searchString the search string
     * @return the fulltext query
     */
    protected String getFulltextQuery(String searchString) {
        // Returning null makes getByFulltextSearch fall back to getAll. Subclasses override this
        // to supply a query.
        return null;
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorage#getByFulltextSearch(java.lang.String)
     */
    @Override
    public List<DataType> getByFulltextSearch(String searchString) {
        String stmt = getFulltextQuery(searchString);
        if (stmt == null)
            return getAll();
        try (Statement idQry = storageManager.getConnection()
                .createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            // The first column of the query must hold the entity id.
            ResultSet rs = idQry.executeQuery(stmt);
            StringBuilder sbQuery = new StringBuilder();

            // TODO: nur masimal xx IDs bestimmen? ansonsten error?
            // Is getByString then overkill?

            // Betroffene IDs raussuchen
            sbQuery.append("ID IN (");
            // Each id is followed by ", ", and the last two characters are cut before the bracket
            // is closed. For example, ids 3 and 5 give "ID IN (3, 5)".
            while (rs.next()) {
                sbQuery.append(rs.getInt(1) + ", ");
            }
            // "ID IN (" is 7 characters, so a length of 7 means no ids matched. That case returns
            // an empty list instead of querying.
            if (sbQuery.length() <= 7) {
                return new ArrayList<>();
            }

            // Entities in IDs abfragen
            return get(sbQuery.substring(0, sbQuery.length() - 2) + ")");
        } catch (SQLException e) {
            e.printStackTrace();
            // On an SQL error this returns null, not an empty list.
            return null;
        }
    }

}
