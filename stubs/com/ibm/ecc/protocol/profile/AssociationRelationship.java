/*
 * Stand-in for the ECC protocol's AssociationRelationship, which cannot be had here: how an
 * associated identity relates to the appliance.
 */
package com.ibm.ecc.protocol.profile;

import java.io.Serializable;

public class AssociationRelationship implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
