package com.caltato.webviewplugin.vo;

/**
 * A request from Unity (scheme, data, callback), or a callback message sent back to it. Gson reads
 * and writes the fields by name.
 */
public class WebViewMessage {
    public String scheme;
    public Integer callback;
    public Integer callbackType;
    public String data;
    public String extra;
    public String error;
}
