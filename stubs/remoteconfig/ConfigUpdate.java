// Stand-in for Firebase Remote Config's ConfigUpdate (not served): the keys changed by one config update.
package remoteconfig;

import java.util.Set;

public abstract class ConfigUpdate {

    public abstract Set<String> getUpdatedKeys();
}
