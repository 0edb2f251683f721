package de.lorlabex.pkv.model;

import java.sql.Connection;

/**
 * Holds the shared JDBC connection and one storage per entity class.
 */
public interface IStorageManager {

    Connection getConnection();

    void shutdown();

    /**
     * Gets the storage.
     *
     * @param <T> the generic type
     * @param type the type
     * @return the storage
     */
    <T extends AbstractEntity> IStorage<T> getStorage(Class<T> type);

}
