/*
 * Shell command that removes the key stored under an alias from the keystore given as first
 * argument, using one call to the injected keystore manager.
 */
package ru.alrevia.security.keystore.shell;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Service
@Command(scope = KeystoreShell.COMMAND_SCOPE, name = "keystore-key-remove")
public class KeystoreKeyRemoveCommand extends KeystoreAwareCommand implements Action {

    /**
     * Index 1 because index 0 is the keystore id declared in the parent class.
     */
    @Argument(index = 1, required = true, multiValued = false)
    String alias;

    @Override
    public Object execute() throws Exception {
        try {
            keystoreManager.removeKey(keystoreId, alias);
        } catch (Exception e) {
            System.err.println(String.format("ERROR: failed removing key: [%s]", e.getMessage()));
            return null;
        }
        System.out.println("Done");
        return null;
    }
}
