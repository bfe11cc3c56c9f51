package inject;

import p7.Provider;

/**
 * Marker subtype of Provider with no methods of its own.
 */
public interface ScopedProvider extends Provider {
}
