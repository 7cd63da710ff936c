/*
 * Each subclass's table holds these columns itself; the id stays null until a caller sets it, and
 * JPA fills the version and raises it on every update.
 */
package net.dranerex.comp.domain;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * Base of the JPA entities: an assigned id and the version that guards against lost updates.
 */
@MappedSuperclass
public abstract class AbstractEntity implements Serializable {

    @Id
    private Long id;

    @Version
    private Long version;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
