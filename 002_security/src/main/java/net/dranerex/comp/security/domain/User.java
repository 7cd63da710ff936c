/*
 * Persistent profile of one login, plus who created and last changed the row; id and version come
 * from AbstractEntity. The named query orders by id, so if a login ever had several rows the one
 * with the lowest id would be listed first, and the mapping here declares no unique constraint on
 * login.
 */
package net.dranerex.comp.security.domain;

import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import net.dranerex.comp.domain.AbstractEntity;

/**
 * A user known from SSO sign-ins; the table is "security_user", since "user" is reserved in H2 and
 * PostgreSQL.
 */
@Entity
@Table(name = "security_user")
@NamedQuery(name = "net.dranerex.comp.security.domain.User.findUserByLogin",
        query = "select u from User u where u.login = :login order by u.id")
public class User extends AbstractEntity {

    /**
     * Compared by equality in the findUserByLogin query; nothing in this class fills it.
     */
    private String login;
    /**
     * Kept on its own; no code here derives it from the first and last names.
     */
    private String fullName;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    /**
     * Plain logins, set by whoever saves the user; this entity fills neither field by itself.
     */
    private String createdBy;
    private String updatedBy;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
