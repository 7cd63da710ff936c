/*
 * Concrete DAOs supply only getEntityClass; every lookup and query here is typed by it and runs
 * through the container-injected EntityManager. Reads join the caller's transaction if there is
 * one, while merge and delete start one through Spring when none is active. The entity has no id
 * generator, so a caller takes an id from getNextIdSequenceNumber and sets it before the first
 * merge.
 */
package net.dranerex.comp.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaQuery;

import net.dranerex.comp.domain.AbstractEntity;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.transaction.annotation.Transactional;

/**
 * IAbstractDao over the shared JPA EntityManager; ids come from the database sequence "id_sequence".
 */
public abstract class AbstractDao<T extends AbstractEntity> implements IAbstractDao<T> {

    private static final String ID_SEQUENCE = "id_sequence";

    @PersistenceContext
    protected EntityManager em;

    protected abstract Class<T> getEntityClass();

    @Override
    public T findById(final Object id) {
        return em.find(getEntityClass(), id);
    }

    @Override
    public List<T> findAll() {
        CriteriaQuery<T> query = em.getCriteriaBuilder().createQuery(getEntityClass());
        // No where clause and no ordering: every row comes back, in whatever order the database
        // returns them.
        return em.createQuery(query.select(query.from(getEntityClass()))).getResultList();
    }

    @Override
    @Transactional
    public T merge(T object) {
        return em.merge(object);
    }

    /**
     * An unknown id fails with javax.persistence.EntityNotFoundException.
     */
    @Override
    @Transactional
    public void delete(final Object id) {
        em.remove(em.getReference(getEntityClass(), id));
    }

    /**
     * The statement comes from the database's Hibernate dialect, so it works on H2 and PostgreSQL alike.
     */
    @Override
    public long getNextIdSequenceNumber() {
        String sql = em.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class)
                .getJdbcServices().getDialect().getSequenceNextValString(ID_SEQUENCE);
        // Drivers may return the sequence value as different Number types, hence the cast through
        // Number.
        return ((Number) em.createNativeQuery(sql).getSingleResult()).longValue();
    }
}
