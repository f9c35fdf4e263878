/*
 * Shell command that prints the name of each keystore known to the injected manager, one per line.
 */
package ru.alrevia.security.keystore.shell;

import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Service
@Command(scope = KeystoreShell.COMMAND_SCOPE, name = "keystore-list")
public class KeystoreListCommand extends KeystoreManagerSupport implements Action {

    @Override
    public Object execute() throws Exception {
        // An empty name collection joins to an empty string, so a blank line is printed.
        System.out.println(keystoreManager.getKeystoreNames().stream().collect(Collectors.joining("\n")));
        return null;
    }
}
