package com.calnotra.bnewmusicplayer.kugou;

/**
 * One item of the KuGou search answer (data.info[]), filled by Gson. Field names are the JSON
 * keys.
 */
public class KuGouSearch {
    public String songname;
    public String singername;
    public int timeLength;
    public String hash;
    public Extra extra;
    public String error;
    public String album_id;

    public static class Extra {
        public String hash320;
    }
}
