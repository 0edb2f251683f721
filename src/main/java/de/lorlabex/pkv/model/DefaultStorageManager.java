/*
 * Opens one embedded database connection when constructed, then registers one storage per entity
 * class and has each create its table if it is missing. Every registered storage receives this
 * manager and reads the connection from it, so the connection must exist before they are built.
 * getStorage looks a storage up by entity class, and shutdown closes the shared connection.
 */
package de.lorlabex.pkv.model;

import de.lorlabex.pkv.Path;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class DefaultStorageManager.
 */
public class DefaultStorageManager implements IStorageManager {

    /** The derby logger. */
    public static final OutputStream DerbyLogger = System.err;

    /** The storage map. */
    private final Map<Class<?>, IStorage<?>> storageMap = new HashMap<Class<?>, IStorage<?>>();

    /** The connection. */
    private Connection connection;

    /**
     * Instantiates a new default storage manager.
     */
    public DefaultStorageManager() {
        // start must run before the storages are created, because the DatabaseStorage constructor
        // copies getConnection() into its own field at that moment.
        if (start()) {
            System.out.println("Database connected!");
        } else {
            System.err.println("Could not connect to database!");
        }

        // Keys are entity classes, so getStorage returns null for any class not put here.
        storageMap.put(Card.class, new CardStorage(this));
        storageMap.put(Image.class, new ImageStorage(this));
        storageMap.put(Transfer.class, new TransferStorage(this));
        storageMap.put(Person.class, new PersonStorage(this));
        storageMap.put(Address.class, new AddressStorage(this));

        // HashMap gives no fixed iteration order, so tables are created in an unspecified order;
        // createTable skips tables that already exist.
        for (IStorage<?> storage : storageMap.values()) {
            storage.createTable();
        }
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorageManager#getConnection()
     */
    @Override
    public Connection getConnection() {
        return connection;
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorageManager#getStorage(java.lang.Class)
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends AbstractEntity> IStorage<T> getStorage(Class<T> type) {
        return (IStorage<T>) storageMap.get(type);
    }

    /**
     * Start.
     *
     * @return true, if successful
     */
    public boolean start() {
        try {
            // The database location comes from Path; the error-log property below names the public
            // static DerbyLogger field, so Derby writes its log to System.err.
            String databasePath = Path.getDatabaseFile().getPath();

            // Logger umbiegen
            System.setProperty("derby.stream.error.field", "de.lorlabex.pkv.model.DefaultStorageManager.DerbyLogger");

            // Embedded Treiber laden
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();

            // ";create=true" lets Derby create the database at that path on first use instead of
            // failing.
            connection = DriverManager.getConnection("jdbc:derby:" + databasePath + ";create=true");

        } catch (Exception e) {
            // Any exception, including a missing driver class, is reported and turned into false;
            // connection then stays null.
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorageManager#shutdown()
     */
    @Override
    public void shutdown() {
        System.out.println("Shutdown database...");
        try {
            connection.close();
        } catch (SQLException e) {
            System.err.println("Could not shutdown database...");
            e.printStackTrace();
        }
    }

}
