/*
 * One request step that GoogleReader.executeRunnable may call up to six times.
 */
package ru.qualatix.greader;

public interface NetworkRunnable<T> {

    T execute(GoogleReader reader) throws Exception;
}
