/*
 * Data access contract for User entities that adds a lookup by login.
 */
package net.dranerex.comp.security.dao;

import net.dranerex.comp.dao.IAbstractDao;
import net.dranerex.comp.security.domain.User;

public interface IUserDao extends IAbstractDao<User> {
    User findByLogin(String login);
}
