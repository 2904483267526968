/*
 * Stand-in for the update server's TLS certificate: a self-signed certificate for "localhost" (and 127.0.0.1),
 * made at run time with the JDK's keytool in a fresh temporary folder, plus the two trust files the app's sides
 * read: a PEM copy (for the secure network kit stand-in, property norvovel.ssl.trust) and a PKCS12 trust store
 * holding only this certificate (for the JVM default trust that Apache HttpClient uses, javax.net.ssl.trustStore).
 * It is made once per JVM (its folder is named by the property update.server.identity and removed at exit): the
 * platform's default TLS socket factory, which Apache HttpClient takes once, must go on trusting it.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The server's key, certificate and trust files. */
final class TlsIdentity {
    private static final String ALIAS = "server";

    private static final String FOLDER_PROPERTY = "update.server.identity";

    private static final String PASSWORD_PROPERTY = "update.server.identity.password";

    final Path folder;

    final Path pem;

    final Path trustStore;

    final String password;

    final SSLContext sslContext;

    final SSLContext clientContext;

    private TlsIdentity(Path folder, String password) throws IOException, GeneralSecurityException {
        this.folder = folder;
        this.password = password;
        pem = folder.resolve("server.pem");
        trustStore = folder.resolve("trust.p12");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(folder.resolve("server.p12"), password), password.toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(load(trustStore, password));
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
    }

    /** The JVM's server identity: made at the first call, then read back from its folder. */
    static synchronized TlsIdentity get() throws IOException, GeneralSecurityException {
        String folder = System.getProperty(FOLDER_PROPERTY);
        String password = System.getProperty(PASSWORD_PROPERTY);
        if (folder == null || password == null || !Files.exists(Paths.get(folder, "trust.p12"))) {
            Path created = Files.createTempDirectory("update-server");
            byte[] random = new byte[12];
            new SecureRandom().nextBytes(random);
            password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            create(created, password);
            folder = created.toString();
            System.setProperty(FOLDER_PROPERTY, folder);
            System.setProperty(PASSWORD_PROPERTY, password);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(created)));
        }
        return new TlsIdentity(Paths.get(folder), password);
    }

    private static KeyStore load(Path file, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    /** Makes a new key pair and certificate naming localhost, valid for one day, and its trust files. */
    private static void create(Path folder, String password) throws IOException, GeneralSecurityException {
        Path keyStoreFile = folder.resolve("server.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC",
            "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-validity", "1", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
            "-storepass", password, "-keypass", password, "-noprompt")
            .redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while making the certificate", e);
        }

        Certificate certificate = load(keyStoreFile, password).getCertificate(ALIAS);

        Path pem = folder.resolve("server.pem");
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(certificate.getEncoded());
        Files.write(pem, ("-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n")
            .getBytes(StandardCharsets.US_ASCII));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, certificate);
        Path trustStore = folder.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, password.toCharArray());
        }
    }

    private static void delete(Path folder) {
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            System.out.println("[server] could not delete " + folder + ": " + e.getMessage());
        }
    }
}
