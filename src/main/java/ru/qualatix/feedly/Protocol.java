package ru.qualatix.feedly;

public enum Protocol {
    HTTP("http://"), HTTPS("https://");
    public final String prefix;

    public String url(String host, String url) {
        return prefix + host + url;
    }

    Protocol(String prefix) {
        this.prefix = prefix;
    }
}
