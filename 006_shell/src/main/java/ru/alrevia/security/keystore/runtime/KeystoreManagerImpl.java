/*
 * Keeps certificate entries in keystore files within one configured folder, rereading a file from
 * disk and writing it back whole on each add or remove. activate sets the folder and the shared
 * password and has to run before any other call. Listing and lookup derive ids from file names
 * through id, so both use the same names.
 */
package ru.alrevia.security.keystore.runtime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * Keystores are the keystore files in one folder (setting "folder", by default etc/keystores of
 * Karaf), all opened with one password (setting "password"); a keystore's id is its file name
 * without the extension.
 */
@Component(service = KeystoreManager.class, immediate = true, configurationPid = "ru.alrevia.security.keystore")
public class KeystoreManagerImpl implements KeystoreManager {

    protected File folder;
    protected char[] password;

    @Activate
    @Modified
    public void activate(Map<String, Object> properties) {
        // String.valueOf accepts any configured type; without a folder setting the path is the
        // karaf.etc system property, or the relative etc, plus /keystores.
        folder = new File(String.valueOf(properties.getOrDefault("folder", System.getProperty("karaf.etc", "etc") + "/keystores")));
        password = String.valueOf(properties.getOrDefault("password", "changeit")).toCharArray();
    }

    @Override
    public List<String> getKeystoreNames() {
        // listFiles returns null when the folder is missing or unreadable, and that gives an empty
        // list; for example, beta.jks and alpha.p12 give [alpha, beta].
        File[] files = folder.listFiles(File::isFile);
        return files == null ? List.of() : Arrays.stream(files).map(f -> id(f)).sorted().collect(Collectors.toList());
    }

    @Override
    public void addKey(String keystoreId, String alias, String content) throws Exception {
        File file = find(keystoreId);
        // KeyStore.getInstance(File, char[]) detects the file's type, so PKCS12 and JKS files both
        // open with the one password.
        KeyStore keyStore = KeyStore.getInstance(file, password);
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        // setCertificateEntry replaces any entry already stored under the same alias.
        keyStore.setCertificateEntry(alias != null ? alias : alias((X509Certificate) certificate), certificate);
        save(keyStore, file);
    }

    @Override
    public void removeKey(String keystoreId, String alias) throws Exception {
        File file = find(keystoreId);
        KeyStore keyStore = KeyStore.getInstance(file, password);
        // The file is not rewritten when the alias is absent.
        if (!keyStore.containsAlias(alias)) {
            throw new IllegalArgumentException(String.format("alias [%s] not found in keystore [%s]", alias, keystoreId));
        }
        keyStore.deleteEntry(alias);
        save(keyStore, file);
    }

    protected File find(String keystoreId) {
        // The extension is ignored here, so when two files share an id, whichever listFiles
        // returns first is used.
        File[] files = folder.listFiles(f -> f.isFile() && id(f).equals(keystoreId));
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException(String.format("keystore [%s] not found", keystoreId));
        }
        return files[0];
    }

    protected void save(KeyStore keyStore, File file) throws Exception {
        // The whole keystore is written over the file.
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }

    /** The subject's common name, or the whole subject where it has none. */
    protected static String alias(X509Certificate certificate) throws Exception {
        String subject = certificate.getSubjectX500Principal().getName();
        // For example, a subject with CN=Test One gives the alias test one.
        for (Rdn rdn : new LdapName(subject).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) return rdn.getValue().toString().toLowerCase();
        }
        return subject.toLowerCase();
    }

    private static String id(File file) {
        String name = file.getName();
        // Only the last extension is cut, so cert.pem.txt gives cert.pem; a name without a dot is
        // its own id.
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }
}
