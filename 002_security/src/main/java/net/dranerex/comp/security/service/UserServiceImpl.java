/*
 * Persists users by login, builds unsaved User records from SSO attributes, and serves display
 * names from a process-wide cache. store looks up the stored row to copy its id and version before
 * merging, and falls back to userUpdate's retry loop when an optimistic lock fails.
 * getUserFirstAndLastName reads through getCachedOrLoadUser, which fills the static map under its
 * own lock. This class only adds cached entries and never evicts or refreshes them, so later
 * changes to a user are not seen here.
 */
package net.dranerex.comp.security.service;

import java.util.HashMap;
import java.util.Map;

import net.dranerex.comp.security.dao.IUserDao;
import net.dranerex.comp.security.domain.User;
import net.dranerex.comp.security.openam.authentication.SsoUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);


    @Autowired
    IUserDao userDao;

    private final static String CN = "cn";

    private final static String GIVEN_NAME = "givenname";

    private final static String SN = "sn";

    private final static String MAIL = "mail";

    private final static String PHONE_NUMBER = "telephonenumber";

    /**
     * Shared by all instances and keyed by login. Only non-null lookups are stored, so an unknown
     * login reaches the DAO on every call.
     */
    private static final Map<String, User> cache = new HashMap<>();


    public String store(User prototype) {
        if (prototype == null) {
            return null;
        }
        // retrieve user using serviceDAO merge updates detached object
        User user = userDao.findByLogin(prototype.getLogin());
        // Fills the audit fields only where they are null, using the user's own login, so values
        // already set on the prototype are kept.
        setCreatedByAndUpdatedBy(prototype, prototype.getLogin());
        // save or update prototype
        if (user == null) {
            userDao.merge(prototype);
            return prototype.getLogin();
        } else {
            // Copying the id and version makes the merge update the stored row. If another
            // transaction changed it meanwhile, the stale version raises the lock exception caught
            // below.
            prototype.setId(user.getId());
            prototype.setVersion(user.getVersion());
            try {
                userDao.merge(prototype);
            } catch (ObjectOptimisticLockingFailureException e) {
                userUpdate(prototype);
            }
            return prototype.getLogin();
        }
    }


    /**
     * Retries up to five attempts, each time reloading the current version so the merge matches
     * the stored row, or merging it as new when the row is gone. The fifth lock failure is thrown.
     */
    public void userUpdate(User prototype) {
        User user;
        int i = 0;
        do {
            try {
                user = userDao.findByLogin(prototype.getLogin());
                setCreatedByAndUpdatedBy(prototype, prototype.getLogin());
                prototype.setVersion(user == null ? null : user.getVersion());
                userDao.merge(prototype);
                break;
            } catch (ObjectOptimisticLockingFailureException e) {
                if (++i == 5) {
                    throw e;
                }
            }

        } while (i < 5);
    }


    public User create(SsoUser ssoUser, String username) {
        User user = new User();
        // The id is taken from the DAO sequence up front. The user is returned unsaved, so a
        // caller must pass it to store or merge.
        user.setId(userDao.getNextIdSequenceNumber());
        user.setLogin(username);
        user.setFullName(ssoUser.getAttribute(CN));
        user.setFirstName(ssoUser.getAttribute(GIVEN_NAME));
        user.setLastName(ssoUser.getAttribute(SN));
        user.setEmail(ssoUser.getAttribute(MAIL));
        user.setPhoneNumber(ssoUser.getAttribute(PHONE_NUMBER));
        return user;
    }

    public User merge(User user) {
        return userDao.merge(user);
    }

    private void setCreatedByAndUpdatedBy(User user, String login) {
        if (user.getCreatedBy() == null) {
            user.setCreatedBy(login);
        }
        if (user.getUpdatedBy() == null) {
            user.setUpdatedBy(login);
        }
    }

    public String getUserFirstAndLastName(String login) {
        // A null or unknown login yields an empty string. Missing name parts are concatenated as
        // the text "null", e.g. "Ann null".
        String userFirstAndLastName = "";
        User user = getCachedOrLoadUser(login);
        if (user != null)
            userFirstAndLastName = user.getFirstName() + " " + user.getLastName();
        return userFirstAndLastName;
    }

    private User getCachedOrLoadUser(String login) {
        User user = null;
        if (login != null) {
            // Holding the lock across the DAO call serializes all cache misses, but it stops two
            // threads from loading the same login at once.
            synchronized (cache) {
                user = getCachedValue(login);
                if (user == null) {
                    user = userDao.findByLogin(login);
                    setCachedValue(login, user);
                }
            } //end of synch
        }
        return user;
    }

    private void setCachedValue(String login, User user) {
        if (login != null && user != null)
            cache.put(login, user);
    }

    private User getCachedValue(String login) {
        return cache.get(login);
    }
}
