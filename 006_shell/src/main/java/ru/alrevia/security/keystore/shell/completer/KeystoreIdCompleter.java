/*
 * Tab completer for keystore ids that offers the names reported by the injected keystore manager.
 */
package ru.alrevia.security.keystore.shell.completer;

import java.util.List;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;

import ru.alrevia.security.keystore.runtime.KeystoreManager;

@Service
public class KeystoreIdCompleter implements Completer {

    @Reference
    KeystoreManager keystoreManager;

    @Override
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        // Every name is added whatever the user has typed so far; no prefix filtering happens
        // here.
        candidates.addAll(keystoreManager.getKeystoreNames());
        return 0;
    }
}
