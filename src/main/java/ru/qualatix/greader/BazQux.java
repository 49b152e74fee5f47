package ru.qualatix.greader;

/**
 * Same client as GoogleReader, pointed at the bazqux.com host.
 */
public class BazQux extends GoogleReader {

    public BazQux(String protocol) {
        super(protocol, "bazqux.com");
    }
}
