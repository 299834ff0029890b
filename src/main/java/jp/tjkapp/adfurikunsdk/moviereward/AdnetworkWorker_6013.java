/*
 * Sets adnetwork key "6013" on an AppLovin worker; everything else is inherited.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

final class AdnetworkWorker_6013 extends AdnetworkWorker_AppLovin {

    public AdnetworkWorker_6013() {
        setAdnetworkKey("6013");
    }

}
