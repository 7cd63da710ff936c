/*
 * JPA repository for User entities built on AbstractDao, with a login lookup and a merge that
 * commits separately.
 */
package net.dranerex.comp.security.dao;

import java.util.List;

import net.dranerex.comp.dao.AbstractDao;
import net.dranerex.comp.security.domain.User;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class UserDaoImpl extends AbstractDao<User> implements IUserDao {
    @Override
    protected Class<User> getEntityClass() {
        return User.class;
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and commits the merge on its own, so the saved
     * user persists even if the caller later rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public User merge(User toSave) {
        return em.merge(toSave);
    }

    @Override
    public User findByLogin(String login) {
        List<User> users = em.createNamedQuery("net.dranerex.comp.security.domain.User.findUserByLogin", User.class)
                .setParameter("login", login)
                .getResultList();
        // When several users share a login, the first result is returned. No match gives null
        // rather than an exception.
        if (users != null && users.size() > 0) {
            return users.get(0);
        } else {
            return null;
        }
    }
}
