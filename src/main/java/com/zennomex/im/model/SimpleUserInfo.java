/*
 * Read-only holder for an employee's number, name, mobile, email and position. It has no setters
 * or constructor, so each getter returns its field as filled from outside, or null by default.
 */
package com.zennomex.im.model;

/**
 * An employee as the contact detail answers it.
 */
public class SimpleUserInfo {
    private String employeeNum;
    private String name;
    private String mobile;
    private String email;
    private String position;

    public String getEmployeeNum() {
        return employeeNum;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getPosition() {
        return position;
    }
}
