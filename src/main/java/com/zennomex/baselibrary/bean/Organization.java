/*
 * An organisation of the user: its id and corporate name, filled by Gson and read-only afterwards.
 */
package com.zennomex.baselibrary.bean;

import java.io.Serializable;

public class Organization implements Serializable {
    private String organizationId;
    private String corpName;

    public String getOrganizationId() {
        return organizationId;
    }

    public String getCorpName() {
        return corpName;
    }
}
