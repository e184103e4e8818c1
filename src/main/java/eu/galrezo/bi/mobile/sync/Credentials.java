/*
 * Immutable holder for the login values used during a sync.
 */
package eu.galrezo.bi.mobile.sync;

public class Credentials {

    private String domain;

    private String userPrefix;

    private String userName;

    private String password;

    /**
     * Every field keeps the value passed here, null included; HttpRequests sends the prefix joined
     * directly to the user name, so prefix "pre_" and name "ann" give "pre_ann".
     */
    public Credentials(String domain, String userPrefix, String userName, String password) {
        this.domain = domain;
        this.userPrefix = userPrefix;
        this.userName = userName;
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public String getUserPrefix() {
        return userPrefix;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
