package com.zenlavio;

public class APIURL {
    public static final String url = System.getProperty("api.url", "http://203.0.113.59:80/api/");
}
