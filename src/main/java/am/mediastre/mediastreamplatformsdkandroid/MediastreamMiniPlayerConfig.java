/*
 * Holds the texts, image URLs and next/previous switches for the notification mini player; every
 * field is public and there are no defaults.
 */
package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the notification mini player shows, and whether its next and previous buttons work.
 */
public class MediastreamMiniPlayerConfig {

    public String songName;
    public String albumName;
    public String description;
    public String imageUrl;
    public String imageIconUrl;
    public boolean setStateNext;
    public boolean setStatePrev;
}
