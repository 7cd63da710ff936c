/*
 * Runs UserDaoImpl against the embedded database that @DataJpaTest provides, with the tables
 * created from security-schema.sql instead of by Hibernate. Test transactions are switched off for
 * the class, so each DAO call commits on its own and the version clash and the delete really reach
 * the database. One test follows a single user from id allocation through insert, lookups, update,
 * stale merge and delete.
 */
package net.dranerex.comp.security.dao;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import net.dranerex.comp.security.domain.User;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.dao.PersistenceExceptionTranslationAutoConfiguration;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@DataJpaTest(properties = { "spring.sql.init.schema-locations=classpath:security-schema.sql",
        "spring.jpa.hibernate.ddl-auto=none" })
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class UserDaoImplTest {

    /** The DAO as a Boot host joins it, with its exceptions translated. */
    @Configuration
    @ImportAutoConfiguration(PersistenceExceptionTranslationAutoConfiguration.class)
    @AutoConfigurationPackage(basePackageClasses = User.class)
    @Import(UserDaoImpl.class)
    static class Config {
    }

    @Autowired
    IUserDao userDao;

    @Test
    void storesFindsUpdatesAndDeletesUsers() {
        // The sequence must move forward between calls; the first value becomes the id, because
        // the entity has no generator.
        long id = userDao.getNextIdSequenceNumber();
        assertThat(userDao.getNextIdSequenceNumber()).isGreaterThan(id);
        User user = new User();
        user.setId(id);
        user.setLogin("alice");
        user.setFirstName("Alice");
        // No row has this id yet, so merge inserts one.
        userDao.merge(user);

        assertThat(userDao.findById(id).getLogin()).isEqualTo("alice");
        User found = userDao.findByLogin("alice");
        assertThat(found.getId()).isEqualTo(id);
        assertThat(userDao.findAll()).extracting(User::getLogin).containsExactly("alice");
        // An unknown login yields null, not an exception.
        assertThat(userDao.findByLogin("nobody")).isNull();

        found.setFirstName("Alicia");
        // merge copies found's state into a managed instance and returns that instance, so found
        // keeps the version it was loaded with.
        userDao.merge(found);
        assertThat(userDao.findById(id).getFirstName()).isEqualTo("Alicia");
        // a copy holding the old version clashes with the stored row
        assertThatThrownBy(() -> userDao.merge(found)).isInstanceOf(ObjectOptimisticLockingFailureException.class);

        userDao.delete(id);
        // Once the row is deleted, find answers null instead of throwing.
        assertThat(userDao.findById(id)).isNull();
        assertThat(userDao.findAll()).isEmpty();
    }
}
