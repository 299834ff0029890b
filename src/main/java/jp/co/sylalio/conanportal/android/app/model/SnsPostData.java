/*
 * Collects the parts of a social post and joins its text parts into one message.
 */
package jp.co.sylalio.conanportal.android.app.model;

import java.io.Serializable;

// SNSポスト用データ

public class SnsPostData implements Serializable {
    public String message = null;
    public String imagePath = null;
    public String url = null;
    public String hashTag = null;

    public SnsPostData() {
    }

    public SnsPostData(String msg, String path, String url, String hasTag) {
        this.message = msg;
        this.imagePath = path;
        this.url = url;
        this.hashTag = hasTag;
    }

    // 揃えたメッセージ
    public String getJoinedMessage() {
        String strMessage = message;

        if(hashTag != null && hashTag.length() > 0) {
            if(strMessage != null && strMessage.length() != 0)
                strMessage += " " + hashTag;
            else
                strMessage = hashTag;
        }

        if(url != null && url.length() > 0) {
            if(strMessage != null && strMessage.length() != 0)
                strMessage += " " + url;
            else
                strMessage = url;
        }

        return strMessage;
    }
}
