/*
 * Callbacks fired before a content refresh and once content is ready.
 */
package ru.melvono.common.content;

public interface MyContentListener {
    public void onBeforeRefresh();
    public void onReady();
}
