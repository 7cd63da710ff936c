/*
 * Generic persistence contract for AbstractEntity subtypes: find by id, list all, merge, delete,
 * next id.
 */
package net.dranerex.comp.dao;

import java.util.List;

import net.dranerex.comp.domain.AbstractEntity;

public interface IAbstractDao<T extends AbstractEntity> {

    T findById(final Object id);

    List<T> findAll();

    T merge(T object);

    void delete(final Object id);

    long getNextIdSequenceNumber();

}
