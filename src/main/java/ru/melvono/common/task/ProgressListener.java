/*
 * Callback that receives progress values as an untyped varargs array.
 */
package ru.melvono.common.task;

public interface ProgressListener<T> {
    void onProgressUpdate(Object... values);
}
