/*
 * Sets adnetwork key "6014" on an AppLovin worker; everything else is inherited.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

final class AdnetworkWorker_6014 extends AdnetworkWorker_AppLovin {

    public AdnetworkWorker_6014() {
        setAdnetworkKey("6014");
    }

}
