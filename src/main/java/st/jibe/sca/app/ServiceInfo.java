/*
 * Enumerates the engine services the app tracks, each constant carrying the client service class
 * it stands for; JibeApplication compares incoming values by identity and reacts only to
 * MY_RCS_PROFILE.
 */
package st.jibe.sca.app;

import st.jibe.sdk.client.call.CallService;
import st.jibe.sdk.client.chatsession.ChatSessionService;
import st.jibe.sdk.client.filetransfer.FileTransferService;
import st.jibe.sdk.client.ims.ImsConnectionTrackerService;
import st.jibe.sdk.client.locationsharing.LocationSharingService;
import st.jibe.sdk.client.profile.RcsProfileService;
import st.jibe.sdk.client.signup.SignupService;
import st.jibe.sdk.client.videosharing.VideoSharingService;

public enum ServiceInfo {
   SIGNUP(SignupService.class),
   FILE_TRANSFER(FileTransferService.class),
   IMS_CONNECTION_TRACKER(ImsConnectionTrackerService.class),
   CHAT(ChatSessionService.class),
   CALL(CallService.class),
   VIDEO_SHARING(VideoSharingService.class),
   MY_RCS_PROFILE(RcsProfileService.class),
   LOCATION_SHARING(LocationSharingService.class);

   private Class<?> mServiceClass;

   private ServiceInfo(Class<?> serviceClass) {
      this.mServiceClass = serviceClass;
   }

   /**
    * Returns the class given to the constant's constructor, for example RcsProfileService for
    * MY_RCS_PROFILE.
    */
   public final Class<?> getServiceClass() {
      return this.mServiceClass;
   }
}
