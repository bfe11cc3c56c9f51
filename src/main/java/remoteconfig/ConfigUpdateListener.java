/*
 * Callback that receives a Remote Config exception on failure, or a ConfigUpdate otherwise.
 */
package remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

public interface ConfigUpdateListener {
   void onError(FirebaseRemoteConfigException exception);

   void onUpdate(ConfigUpdate configUpdate);
}
