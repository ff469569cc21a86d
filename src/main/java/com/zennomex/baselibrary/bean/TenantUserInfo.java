/*
 * Read-only record filled by Gson from the tenant_user_info list of session.json; haveJoin is held
 * as a string.
 */
package com.zennomex.baselibrary.bean;

/**
 * The user's employee record in one tenant; employeeId is kept encrypted (Utils.encrypt).
 */
public class TenantUserInfo {
    private String tenantId;
    private String haveJoin;
    private String employeeId;
    private String employeeName;
    private String employeeNum;

    public String getTenantId() {
        return tenantId;
    }

    public String getHaveJoin() {
        return haveJoin;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getEmployeeNum() {
        return employeeNum;
    }
}
