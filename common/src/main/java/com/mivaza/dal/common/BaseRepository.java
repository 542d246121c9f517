package com.mivaza.dal.common;

import java.util.Collection;

/**
 * CRUD operations shared by the repositories. get returns null for an unknown id. save, update and
 * saveOrUpdate each insert a new entity or update a stored one; save and update return that same
 * instance, which then carries its id.
 */
public interface BaseRepository<T extends Entity> {

    T get(Long id);

    Collection<T> getAll();

    // Generic so that an entity known only as an Entity can be saved too.
    <E extends Entity> E save(E entity);

    T update(T entity);

    void saveOrUpdate(T entity);

    void delete(T entity);

    void deleteById(Long id);
}
