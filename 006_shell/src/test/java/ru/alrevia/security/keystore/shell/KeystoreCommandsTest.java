/*
 * Runs the keystore shell commands against a real KeystoreManagerImpl working on temporary files.
 * Each test starts with an empty PKCS12 keystore and an empty JKS keystore, both stored with the
 * password the manager is configured with. Commands get the manager assigned and run with
 * System.out and System.err captured, so assertions compare printed text. has reopens a file from
 * disk to confirm that changes were actually stored.
 */
package ru.alrevia.security.keystore.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.security.keystore.runtime.KeystoreManagerImpl;
import ru.alrevia.security.keystore.shell.completer.KeystoreIdCompleter;

class KeystoreCommandsTest {

    /**
     * JUnit gives each test a fresh folder, so files written by one test never reach another.
     */
    @TempDir
    Path folder;
    KeystoreManagerImpl manager = new KeystoreManagerImpl();
    String pem;

    @BeforeEach
    void twoKeystores() throws Exception {
        // Each pair is a file name and a keystore type, and the names give the ids alpha and beta.
        for (String[] store : new String[][] { { "alpha.p12", "PKCS12" }, { "beta.jks", "JKS" } }) {
            KeyStore keyStore = KeyStore.getInstance(store[1]);
            // Loading from null creates an empty keystore, which has to happen before store.
            keyStore.load(null, null);
            try (OutputStream out = new FileOutputStream(folder.resolve(store[0]).toFile())) {
                keyStore.store(out, "secret".toCharArray());
            }
        }
        manager.activate(Map.of("folder", folder.toString(), "password", "secret"));
        // When no alias is given, the subject's lowercased common name in this resource is the
        // alias the add test expects.
        pem = new String(getClass().getResourceAsStream("/cert.pem").readAllBytes());
    }

    String run(KeystoreManagerSupport command) throws Exception {
        command.keystoreManager = manager;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both streams feed one buffer, so error messages are compared like normal output.
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(bytes, true));
        try {
            ((Action) command).execute();
        } finally {
            // Restoring in finally keeps a failing command from leaving later code writing into
            // the buffer.
            System.setOut(out);
            System.setErr(err);
        }
        // trim drops the trailing newline, so "Done" compares exactly.
        return bytes.toString().trim();
    }

    /**
     * Content and file are alternatives: callers pass one of them and leave the other null.
     */
    KeystoreKeyAddCommand add(String id, String alias, String content, String file) {
        KeystoreKeyAddCommand command = new KeystoreKeyAddCommand();
        command.keystoreId = id;
        command.alias = alias;
        command.content = content;
        command.contentFile = file;
        return command;
    }

    boolean has(String file, String type, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(Files.newInputStream(folder.resolve(file)), "secret".toCharArray());
        return keyStore.containsAlias(alias);
    }

    @Test
    void listsAndCompletesKeystoreIds() throws Exception {
        assertEquals("alpha\nbeta", run(new KeystoreListCommand()));
        KeystoreIdCompleter completer = new KeystoreIdCompleter();
        // Reflection sets the completer's keystoreManager field, so its candidates come from the
        // temporary folder.
        java.lang.reflect.Field field = KeystoreIdCompleter.class.getDeclaredField("keystoreManager");
        field.setAccessible(true);
        field.set(completer, manager);
        List<String> candidates = new ArrayList<>();
        // A null session and command line are enough here, because every id is expected back.
        completer.complete(null, null, candidates);
        assertEquals(List.of("alpha", "beta"), candidates);
    }

    @Test
    void addsCertificateFromContentOrFile() throws Exception {
        assertEquals("Done", run(add("alpha", "one", pem, null)));
        assertTrue(has("alpha.p12", "PKCS12", "one"));

        // This file's id is cert.pem, so it does not clash with alpha or beta.
        File file = folder.resolve("cert.pem.txt").toFile();
        Files.writeString(file.toPath(), pem);
        // A null alias makes the manager derive one from the certificate's subject, and the next
        // line checks that alias in the JKS file.
        assertEquals("Done", run(add("beta", null, null, file.getPath())));
        assertTrue(has("beta.jks", "JKS", "alrevia test"));
    }

    @Test
    void addReportsEachError() throws Exception {
        assertEquals("ERROR: file [/no/such.pem] not found", run(add("alpha", "one", null, "/no/such.pem")));
        // Blank content with no file counts as not specified.
        assertEquals("ERROR: content not specified: use -f or -c option", run(add("alpha", "one", " ", null)));
        // Exceptions from the manager are reported with their message in brackets after the
        // failure text.
        assertEquals("ERROR: failed adding key: [keystore [gamma] not found]", run(add("gamma", "one", pem, null)));
        assertTrue(run(add("alpha", "one", "not a certificate", null)).startsWith("ERROR: failed adding key: ["));
        // None of the failed calls stored an entry named one in alpha.
        assertFalse(has("alpha.p12", "PKCS12", "one"));
    }

    @Test
    void removesAliasOrReportsUnknownOne() throws Exception {
        // The alias has to exist first, so the second remove reaches the manager's not-found
        // check.
        run(add("alpha", "one", pem, null));
        KeystoreKeyRemoveCommand remove = new KeystoreKeyRemoveCommand();
        remove.keystoreId = "alpha";
        remove.alias = "one";
        assertEquals("Done", run(remove));
        assertFalse(has("alpha.p12", "PKCS12", "one"));
        assertEquals("ERROR: failed removing key: [alias [one] not found in keystore [alpha]]", run(remove));
    }
}
