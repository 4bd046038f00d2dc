/*
 * Plain mutable holder for one song's data. Each field is read and written only through its own
 * accessor, with no checks or derived values. The enums start null and duration starts at 0 until
 * a caller fills them in. Pager, for example, sets only the name, singer, songmid, image URL and
 * duration, and leaves playUrl, platform and type unset.
 */
package com.calnotra.bnewmusicplayer.model;

/**
 * One song of a list or of the play queue. duration is in seconds; songmid holds the video id for
 * YT/YT2 songs and the track id for KW/VN/QQ songs.
 */
public class Music {

    /**
     * Whether the song is a local or an online one; no shown code sets it, so it stays null until
     * a caller does.
     */
    public enum Type {
        LOCAL, ONLINE
    }

    /**
     * Source of the song; the class comment ties the meaning of songmid to it, so the two should
     * be set together.
     */
    public enum Platform {
        VK, JMD, KW, YT, YT2, KG, VN, QQ
    }

    private String songName;
    private String singerName;
    /**
     * Address handed to the downloader; DownloadTest passes a KuGou row's playUrl straight to the
     * download service's startDownload.
     */
    private String playUrl;
    private String imageUrl;
    private Platform platform;
    private Type type;
    /**
     * For YouTube rows Pager fills this with everything after the first "v=" in the item URL, so
     * any later query parameters stay in the id.
     */
    private String songmid;
    private String albumid;
    private String hash;
    private String hash320;
    private String error;
    /**
     * Whole seconds; Pager gets it by casting the extractor's long duration to int, and
     * DownloadTest expects a downloaded KuGou file of duration * 8000 + 44 bytes.
     */
    private int duration;
    private String localPath;
    private String albumLocalPath;

    public Music() {
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSingerName() {
        return singerName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSongmid() {
        return songmid;
    }

    public void setSongmid(String songmid) {
        this.songmid = songmid;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash320() {
        return hash320;
    }

    public void setHash320(String hash320) {
        this.hash320 = hash320;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getAlbumLocalPath() {
        return albumLocalPath;
    }
}
