/*
 * Operations a presence backend implements so that PresenceEngine can forward requests to it. Each
 * method receives the caller's arguments, its return value goes back to the caller as is, and the
 * engine logs any exception it throws.
 */
package st.jibe.sdk.presence;

import java.util.List;

import st.jibe.sdk.client.presence.PresenceContent;
import st.jibe.sdk.client.presence.PresenceData;
import st.jibe.sdk.client.presence.PresenceServiceContentResult;
import st.jibe.sdk.client.presence.PresenceServiceResult;

public interface PresenceProvider {
    PresenceServiceResult ignore(String userId);

    PresenceServiceResult ignoreMultiple(List<String> userIds);

    PresenceServiceResult block(String userId);

    PresenceServiceResult blockMultiple(List<String> userIds);

    PresenceServiceResult revoke(String userId);

    PresenceServiceResult revokeMultiple(List<String> userIds);

    /**
     * A null return is passed on unchanged; the engine also returns null when this method throws.
     */
    PresenceData getPublishedData();

    PresenceServiceResult publish(PresenceData data);

    PresenceServiceResult share(String userId, List<String> features);

    PresenceServiceResult shareMultiple(List<String> userId, List<String> features);

    PresenceServiceResult deleteContent(String contentId);

    PresenceServiceContentResult getContent(String account, String contentId);

    PresenceServiceContentResult putContent(PresenceContent presenceContent);
}
