/*
 * Sets adnetwork key "6015" on an AppLovin worker; everything else is inherited.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

final class AdnetworkWorker_6015 extends AdnetworkWorker_AppLovin {

    public AdnetworkWorker_6015() {
        setAdnetworkKey("6015");
    }

}
