/*
 * Holds the end user's ID; getId returns an empty string when the ID is null.
 */
package com.pelvania.analysis.sdk;

public class CCTVUser {

    // 终端用户的ID
    public String id;

    public String getId() {
        if (id == null)
            return "";
        else
            return id;
    }
}
