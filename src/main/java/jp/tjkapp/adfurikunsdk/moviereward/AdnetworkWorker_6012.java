/*
 * Sets adnetwork key "6012" on an AppLovin worker; everything else is inherited.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

final class AdnetworkWorker_6012 extends AdnetworkWorker_AppLovin {

    public AdnetworkWorker_6012() {
        setAdnetworkKey("6012");
    }

}
