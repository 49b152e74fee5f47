package ru.melvono.common.content;

/*
    Note: most methods have to be called from UI thread
 */
public interface MyContentProvider<ContentType> {
    public void activate();
    public void close();
    public void deactivate();
    public void addContentListener(MyContentListener listener);
    public void removeContentListener(MyContentListener listener);

    public int getCount();
    public ContentType get(int row);

    public long getItemId(int row);

    /**
     * True once the first load has finished. AsyncContentProvider never resets it, even on
     * refresh.
     */
    public boolean initCompleted();
}
