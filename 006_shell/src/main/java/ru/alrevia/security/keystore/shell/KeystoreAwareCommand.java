/*
 * Base for commands that act on one keystore; its required first positional argument holds the
 * keystore id, completed from known keystore names.
 */
package ru.alrevia.security.keystore.shell;

import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Completion;

import ru.alrevia.security.keystore.shell.completer.KeystoreIdCompleter;

public class KeystoreAwareCommand extends KeystoreManagerSupport {

    @Argument(index = 0, name = "keystoreId", required = true, multiValued = false)
    @Completion(KeystoreIdCompleter.class)
    String keystoreId;

}
