/*
 * JPA entity for one basic-auth account, keyed by login, holding the password hash, an optional
 * systemUUID and the users who created and last modified it.
 */
package ru.alrevia.esb.system.auth.basic.jpa.api.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "BASIC_AUTH_ACCOUNT")
public class BasicAuthAccount {

    /**
     * The login is the primary key; BasicAuthServiceImpl looks up and removes accounts by it.
     */
    @Id
    private String login;
    /** Hex SHA-1 of the password and the salt setting. */
    private String passwordHash;
    /**
     * The test expects role PROFILE_abc to store abc here; saveCommon leaves the stored value in
     * place when it is given null.
     */
    private String systemUUID;
    /**
     * createdBy is set only when saveCommon creates the account, while modifiedBy is set on every
     * save through it.
     */
    private String createdBy;
    private String modifiedBy;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getSystemUUID() {
        return systemUUID;
    }

    public void setSystemUUID(String systemUUID) {
        this.systemUUID = systemUUID;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
