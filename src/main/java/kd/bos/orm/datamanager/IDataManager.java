package kd.bos.orm.datamanager;

import java.util.List;

/**
 * Reads the objects of one ORM type from the database.
 */
public interface IDataManager {

    /**
     * The objects with the given primary keys, in key order; keys without a row are left out.
     */
    Object[] read(List<Object> ids);
}
