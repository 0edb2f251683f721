/*
 * Persistence contract per entity type: save, filtered and full queries, lookup by id, delete,
 * table creation and fulltext search.
 */
package de.lorlabex.pkv.model;

import java.util.List;

public interface IStorage<DataType extends AbstractEntity> {

    DataType save(DataType item);

    List<DataType> get(final String filter);

    List<DataType> getAll();

    DataType getById(final int id);

    void delete(final DataType item);

    void createTable();

    List<DataType> getByFulltextSearch(String searchString);
}
