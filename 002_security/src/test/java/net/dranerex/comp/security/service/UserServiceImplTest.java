/*
 * Unit tests of UserServiceImpl with a Mockito IUserDao placed straight into its userDao field, so
 * no Spring context is involved. They pin down how store reuses the row already held for a login,
 * how userUpdate retries optimistic lock clashes, and what name an unknown or null login gets.
 */
package net.dranerex.comp.security.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import net.dranerex.comp.security.dao.IUserDao;
import net.dranerex.comp.security.domain.User;

import org.junit.jupiter.api.Test;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

class UserServiceImplTest {

    private final IUserDao userDao = mock(IUserDao.class);
    private final UserServiceImpl service = new UserServiceImpl();

    {
        // An instance initialiser: JUnit creates a new test instance for each test, so every test
        // gets its own fresh mock.
        service.userDao = userDao;
    }

    private static User user(String login, Long id, Long version) {
        User user = new User();
        user.setLogin(login);
        user.setId(id);
        user.setVersion(version);
        return user;
    }

    @Test
    void storeOfAKnownLoginUpdatesItsRow() {
        when(userDao.findByLogin("alice")).thenReturn(user("alice", 7L, 3L));
        // Its id 99 and missing version are replaced by the stored row's 7 and 3, so merge updates
        // that row instead of adding a new one.
        User prototype = user("alice", 99L, null);
        assertThat(service.store(prototype)).isEqualTo("alice");
        assertThat(prototype.getId()).isEqualTo(7L);
        assertThat(prototype.getVersion()).isEqualTo(3L);
        assertThat(prototype.getCreatedBy()).isEqualTo("alice");
        verify(userDao).merge(prototype);
    }

    @Test
    void userUpdateRetriesALockClashAndGivesUpAfterFive() {
        ObjectOptimisticLockingFailureException clash = new ObjectOptimisticLockingFailureException(User.class, 8L);
        when(userDao.findByLogin("bob")).thenReturn(user("bob", 8L, 2L));
        // The first merge throws and the second succeeds: two calls mean exactly one retry.
        when(userDao.merge(any())).thenThrow(clash).thenReturn(null);
        service.userUpdate(user("bob", 8L, 1L));
        verify(userDao, times(2)).merge(any());

        when(userDao.merge(any())).thenThrow(clash);
        // Every merge now throws; the 2 earlier calls plus 5 attempts make 7, and the very same
        // exception instance escapes.
        assertThatThrownBy(() -> service.userUpdate(user("bob", 8L, 1L))).isSameAs(clash);
        verify(userDao, times(2 + 5)).merge(any());
    }

    @Test
    void nameOfANullOrUnknownLoginIsEmpty() {
        // An empty string, not null, in both cases.
        assertThat(service.getUserFirstAndLastName(null)).isEmpty();
        assertThat(service.getUserFirstAndLastName("nobody")).isEmpty();
    }
}
