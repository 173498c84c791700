/*
 * Stand-in for the ECC protocol's Association, which cannot be had here: an identity, such as a
 * web id, associated with the appliance's profile.
 */
package com.ibm.ecc.protocol.profile;

import java.io.Serializable;

public class Association implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String authority;
    private String scope;
    private AssociationRelationship relationship;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public AssociationRelationship getRelationship() {
        return relationship;
    }

    public void setRelationship(AssociationRelationship relationship) {
        this.relationship = relationship;
    }
}
