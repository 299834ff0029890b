/*
 * Sets adnetwork key "6011" on an AppLovin worker; everything else is inherited.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

final class AdnetworkWorker_6011 extends AdnetworkWorker_AppLovin {

    public AdnetworkWorker_6011() {
        setAdnetworkKey("6011");
    }

}
