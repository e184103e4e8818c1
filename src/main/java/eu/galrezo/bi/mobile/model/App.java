/*
 * Model of one app entry, filled by Jackson from JSON properties.
 */
package eu.galrezo.bi.mobile.model;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class App {

    @JsonProperty("name")
    public String name;

    @JsonProperty("_img")
    public String imageUrl;
}
