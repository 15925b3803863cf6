package dev.brivezo.commander.plugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

/**
 * Through SneakyThrows, an unreadable file, a malformed certificate or a malformed signature is
 * thrown unchecked rather than answered with false.
 */
public class SignatureVerifier {

	/**
     * Verify signature for a JAR or ZIP.
     * 
     * @param jarOrZipToVerify
     * @param detachedSignatureFile
     * @param trustedCertificateBytes
     * @return true when valid
     */
    @SneakyThrows
    public static boolean verifyFile(
            File jarOrZipToVerify, 
            File detachedSignatureFile, 
            byte[] trustedCertificateBytes) {
    		byte[] signatureBytes = Files.readAllBytes(detachedSignatureFile.toPath());
    		return verifyStream(jarOrZipToVerify.toPath(), signatureBytes, trustedCertificateBytes);
    }

    /**
     * Verify a stream by streaming data in 64 KB chunks.
     * 
     * @param streamPath        path to stream
     * @param signatureBytes    signature
     * @param certificateBytes  trusted certificate bytes (PEM or DER)
     * @return true when valid
     */
    @SneakyThrows
    public static boolean verifyStream(
            java.nio.file.Path streamPath,
            byte[] signatureBytes,
            byte[] certificateBytes) {

        Signature s = createVerifier(certificateBytes);

        try (InputStream is = Files.newInputStream(streamPath)) {
            // Reading in 64 KB pieces keeps memory use flat however large the archive is.
            byte[] buffer = new byte[64 * 1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                s.update(buffer, 0, bytesRead);
            }
        }

        return s.verify(signatureBytes);
    }

    /**
     * Convenience: verify raw bytes in memory.
     */
    @SneakyThrows
    public static boolean verifyBytes(
            byte[] data,
            byte[] signatureBytes,
            byte[] certificateBytes) {

        Signature s = createVerifier(certificateBytes);
        // The whole payload must already be in memory; verifyStream suits large files.
        s.update(data);
        return s.verify(signatureBytes);
    }

    /**
     * Signature verifier initialised with the certificate's public key.
     * 
     * @param certificateBytes  trusted certificate bytes (PEM or DER)
     */
    @SneakyThrows
    private static Signature createVerifier(byte[] certificateBytes) {

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Only the first certificate in the bytes is read.
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));

        // The algorithm comes from the certificate's own signature algorithm, so the detached
        // signature must have been made with that same algorithm.
        Signature sig = Signature.getInstance(cert.getSigAlgName());
        sig.initVerify(cert.getPublicKey());

        return sig;
    }
    
}
