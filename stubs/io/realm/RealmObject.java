// Stand-in for Realm's io.realm.RealmObject: the real library's native core can't load in Robolectric's JVM.
package io.realm;

/**
 * Empty base of the stored models. It has no instance fields, so Gson fills only the subclass's.
 */
public abstract class RealmObject {
}
