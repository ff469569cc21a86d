package com.zennomex.baselibrary.config;

/**
 * Fixed values shared by the modules. BASE_URL is the default server; SPConfig "base_url"
 * overrides it.
 */
public class Constants {
    public static final String BASE_URL = "http://127.0.0.1:8090/";
}
