// Stand-in for the maker's authentication framework (not served): the signed-in user of a request.
package com.adventnet.authentication;

public class Credential {
    private final Long loginId;
    private final String loginName;

    public Credential(Long loginId, String loginName) {
        this.loginId = loginId;
        this.loginName = loginName;
    }

    public Long getLoginId() {
        return loginId;
    }

    public String getLoginName() {
        return loginName;
    }
}
