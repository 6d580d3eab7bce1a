// Stand-in for Realm's io.realm.Realm: the real library's native core can't load in Robolectric's JVM.
package io.realm;

/**
 * Only the default instance exists and it stores nothing. No Realm.init is needed; after close a
 * new open instance is handed out.
 */
public class Realm {
    private static Realm defaultInstance;
    private boolean closed;

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null || defaultInstance.closed) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
