package com.ixtalin;

import com.ixtalin.tenant.MultiTenant;

import grails.gorm.annotation.Entity;

/**
 * The link between a person and a role of a tenant.
 */
@Entity
public class PersonAuthority implements MultiTenant<PersonAuthority> {

    /**
     * Set by Micronaut through setPropService, as FrameworkPartsTest checks against the registered
     * instance.
     */
    private PropService propService;

    public PropService getPropService() {
        return propService;
    }

    public void setPropService(PropService propService) {
        this.propService = propService;
    }
}
