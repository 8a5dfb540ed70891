/*
 * Settings for a MediastreamPlayer; its load reads only src.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public class MediastreamPlayerConfig {

    public String accountID;
    /**
     * URI of the media the player loads: file, http or https.
     */
    public String src;
}
