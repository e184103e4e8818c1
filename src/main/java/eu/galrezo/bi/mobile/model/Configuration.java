/*
 * Company settings as parsed by Jackson from the gateway reply; SyncWorker uses baseUrl to locate
 * chart lists and images.
 */
package eu.galrezo.bi.mobile.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Configuration {

    @JsonProperty("apps")
    public App[] apps;

    @JsonProperty("baseUrl")
    public String baseUrl;

    @JsonProperty("version")
    public int version;

    @JsonProperty("company")
    public String company;

    @JsonProperty("userPrefix")
    public String userPrefix;
}
