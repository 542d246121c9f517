package com.mivaza.dal.common;

import java.util.Collection;
import java.util.List;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate implementation of the shared CRUD operations over one entity class. Every call joins the
 * caller's transaction or, when none is open, runs in its own.
 */
@Transactional
public abstract class BaseRepositoryImpl<T extends Entity> implements BaseRepository<T> {

    @Autowired
    protected DatabaseSession databaseSession;

    private final Class<? extends T> entityClass;

    protected BaseRepositoryImpl(Class<? extends T> entityClass) {
        this.entityClass = entityClass;
    }

    protected Session session() {
        return databaseSession.getSession();
    }

    @Override
    public T get(Long id) {
        return id == null ? null : session().get(entityClass, id);
    }

    @Override
    public Collection<T> getAll() {
        return find(0, "from " + entityClass.getSimpleName() + " e order by e.id");
    }

    /**
     * A new entity is inserted and gets its id; one that already has an id is updated.
     */
    @Override
    public <E extends Entity> E save(E entity) {
        store(entity);
        return entity;
    }

    @Override
    public T update(T entity) {
        store(entity);
        return entity;
    }

    @Override
    public void saveOrUpdate(T entity) {
        store(entity);
    }

    /**
     * When the transaction already holds another instance with the same id (a handler's job, loaded
     * before its transaction, that it also reached through a step), the state is copied onto that one.
     */
    private void store(Entity entity) {
        try {
            session().saveOrUpdate(entity);
        } catch (NonUniqueObjectException e) {
            session().merge(entity);
        }
    }

    @Override
    public void delete(T entity) {
        session().delete(entity);
    }

    /**
     * Loads the entity first so that its cascades apply; an unknown id is ignored.
     */
    @Override
    public void deleteById(Long id) {
        T entity = get(id);
        if (entity != null) {
            session().delete(entity);
        }
    }

    /**
     * Runs an HQL query whose values are bound to the positional parameters ?1, ?2, ... in order; at
     * most maxResults rows when maxResults is positive.
     */
    @SuppressWarnings("unchecked")
    protected <R> List<R> find(int maxResults, String hql, Object... params) {
        Query<?> query = session().createQuery(hql);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        if (maxResults > 0) {
            query.setMaxResults(maxResults);
        }
        return (List<R>) query.list();
    }

    /**
     * The first row of the query, or null when it has none.
     */
    protected <R> R findFirst(String hql, Object... params) {
        List<R> rows = find(1, hql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
