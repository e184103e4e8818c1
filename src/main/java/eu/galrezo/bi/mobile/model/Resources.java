/*
 * Jackson-mapped pair of a URL and an auth flag.
 */
package eu.galrezo.bi.mobile.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Resources {

    @JsonProperty("url")
    public String url;

    @JsonProperty("auth")
    public boolean auth;
}
