/*
 * Immutable value naming a stream, a load direction and a continuation token. ReadDao.getInter
 * builds it from table inter, and saveInter writes it back with one column per field.
 */
package ru.valrazo.data.dao;

import java.io.Serializable;

/**
 * Where loading of a stream stopped: the server continuation for the next (older) part, or null
 * when the end was reached. One row of table inter per stream and direction.
 */
public final class Inter implements Serializable {
    public final StreamInfo stream;
    public final boolean newToOld;
    public final String continuation;

    public Inter(StreamInfo stream, boolean newToOld, String continuation) {
        this.stream = stream;
        this.newToOld = newToOld;
        this.continuation = continuation;
    }
}
