/*
 * Hands out per-namespace credential stores backed by the operating system keyring. All stores
 * share one backend, which is opened lazily on first use under this object's monitor and released
 * by close. Keyring failures become BrivezoCredentialException, with UNAVAILABLE when the keyring
 * cannot be opened or the service is closed, and ACCESS_FAILED when an operation fails. Missing
 * entries read as empty, and deleting them is a no-op.
 */
package dev.brivezo.commander.service;

import com.github.javakeyring.Keyring;
import com.github.javakeyring.KeyringStorageType;
import com.github.javakeyring.PasswordAccessException;

import dev.brivezo.platform.BrivezoCredentialException;
import dev.brivezo.platform.BrivezoCredentialStore;

import jakarta.annotation.PreDestroy;

import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;

public final class CredentialService implements AutoCloseable {

    private final BackendFactory backendFactory;
    /**
     * Null until the first store access, and set back to null on close.
     */
    private Backend backend;
    private boolean closed;

    /**
     * A keyring that cannot be created is wrapped in IllegalStateException, which withBackend
     * reports as UNAVAILABLE.
     */
    public CredentialService() {
        this(() -> {
            try {
                return new KeyringBackend(Keyring.create());
            } catch (Exception unsupported) {
                throw new IllegalStateException(unsupported);
            }
        });
    }

    CredentialService(BackendFactory backendFactory) {
        this.backendFactory = Objects.requireNonNull(backendFactory);
    }

    /**
     * One specific namespace maps to a fixed service name, and every other namespace gets the
     * "Brivezo Commander:" prefix. The returned store validates each key on every call, and set
     * also requires a nonempty secret.
     */
    public BrivezoCredentialStore storeFor(String namespacedServiceName) {
        validateIdentifier(namespacedServiceName);
        String effectiveService = "dev.brivezo.plugin.core.panel.sql".equals(namespacedServiceName)
                ? "Brivezo SQL Explorer"
                : "Brivezo Commander:" + namespacedServiceName;
        return new BrivezoCredentialStore() {
            @Override
            public Optional<String> get(String key) {
                validateIdentifier(key);
                return withBackend(backend -> backend.get(effectiveService, key));
            }

            @Override
            public void set(String key, String secret) {
                validateIdentifier(key);
                if (secret == null || secret.isEmpty()) {
                    throw new IllegalArgumentException("A nonempty secret is required.");
                }
                withBackend(backend -> {
                    backend.set(effectiveService, key, secret);
                    return null;
                });
            }

            @Override
            public void delete(String key) {
                validateIdentifier(key);
                withBackend(backend -> {
                    backend.delete(effectiveService, key);
                    return null;
                });
            }
        };
    }

    private static void validateIdentifier(String value) {
        // Rejects null, blank, and any value containing '|' or NUL, for both namespaces and keys.
        if (value == null || value.isBlank() || value.indexOf('|') >= 0 || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException(
                    "Credential identifiers must be nonblank and contain neither NUL nor '|'.");
        }
    }

    /**
     * Synchronized, so opening the backend and every keyring call are serialized across all
     * stores. If opening fails, backend stays null and the next call tries again. Both wraps leave
     * out the original exception.
     */
    @SneakyThrows
    private synchronized <T> T withBackend(BackendAction<T> action) {
        if (closed) {
            throw new BrivezoCredentialException(
                    BrivezoCredentialException.Reason.UNAVAILABLE,
                    "Credential storage has been closed.");
        }
        if (backend == null) {
            try {
                backend = Objects.requireNonNull(backendFactory.open());
            } catch (Exception | LinkageError unavailable) {
                throw new BrivezoCredentialException(
                        BrivezoCredentialException.Reason.UNAVAILABLE,
                        "OS credential storage is unavailable. Unlock or enable your OS keyring and retry.");
            }
        }
        try {
            return action.run(backend);
        } catch (Exception | LinkageError failure) {
            throw new BrivezoCredentialException(
                    BrivezoCredentialException.Reason.ACCESS_FAILED,
                    "Unable to access OS credential storage. Check access permissions and retry.");
        }
    }

    /**
     * Idempotent. closed is set before the backend is closed, so the service stays closed even
     * when closing the keyring throws.
     */
    @PreDestroy
    @Override
    @SneakyThrows
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        Backend toClose = backend;
        backend = null;
        if (toClose != null) {
            try {
                toClose.close();
            } catch (Exception failure) {
                throw new BrivezoCredentialException(
                        BrivezoCredentialException.Reason.ACCESS_FAILED,
                        "Unable to close OS credential storage.");
            }
        }
    }

    /**
     * Compares the exact message text each storage type uses for a missing entry. For example, on
     * GNOME, service "S" and user "k" give "No stored credentials match S account: k". The legacy
     * macOS keychain type is never treated as missing.
     */
    static boolean isMissingEntryError(
            KeyringStorageType storageType,
            String errorMessage,
            String service,
            String username) {
        String genericMissingMessage = "No stored credentials match " + service
                + " account: " + username;
        return switch (storageType) {
            case WINDOWS_CREDENTIAL_STORE -> "Error code 1168".equals(errorMessage);
            case GNOME_KEYRING -> genericMissingMessage.equals(errorMessage);
            case OSX_KEYCHAIN -> genericMissingMessage.equals(errorMessage)
                    || ("No password to delete. " + genericMissingMessage)
                            .equals(errorMessage);
            case KWALLET -> "Password is not in wallet".equals(errorMessage)
                    || "Password cannot be deleted, it is not in wallet"
                            .equals(errorMessage);
            case LEGACY_OSX_KEYCHAIN -> false;
        };
    }

    /**
     * The operations a store needs, keyed by service name and key. A test can supply its own
     * implementation through the package-private constructor.
     */
    interface Backend extends AutoCloseable {
        Optional<String> get(String service, String key);

        void set(String service, String key, String secret);

        void delete(String service, String key);
    }

    @FunctionalInterface
    interface BackendFactory {
        Backend open();
    }

    @FunctionalInterface
    private interface BackendAction<T> {
        T run(Backend backend);
    }

    private record KeyringBackend(Keyring keyring) implements Backend {
        @Override
        @SneakyThrows
        public Optional<String> get(String service, String key) {
            try {
                return Optional.ofNullable(keyring.getPassword(service, key));
            } catch (PasswordAccessException failure) {
                if (isMissingEntryError(
                        keyring.getKeyringStorageType(), failure.getMessage(), service, key)) {
                    return Optional.empty();
                }
                throw failure;
            }
        }

        @Override
        @SneakyThrows
        public void set(String service, String key, String secret) {
            keyring.setPassword(service, key, secret);
        }

        @Override
        @SneakyThrows
        public void delete(String service, String key) {
            try {
                keyring.deletePassword(service, key);
            } catch (PasswordAccessException failure) {
                if (!isMissingEntryError(
                        keyring.getKeyringStorageType(), failure.getMessage(), service, key)) {
                    throw failure;
                }
            }
        }

        @Override
        @SneakyThrows
        public void close() {
            keyring.close();
        }
    }
}
