// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform;

import java.util.Optional;

/**
 * Secret storage for one plugin service.
 */
public interface BrivezoCredentialStore {

	Optional<String> get(String key);

	void set(String key, String secret);

	void delete(String key);
}
