/*
 * Shell command that adds a key to the keystore named by the first argument, taking the key
 * content either inline or from a file. The content is chosen first, then checked, then passed
 * with the optional alias to the injected keystore manager. Every failure is printed to standard
 * error and the command returns null instead of throwing, so the shell sees a normal finish.
 */
package ru.alrevia.security.keystore.shell;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.base.support.CommonUtils;

@Service
@Command(scope = KeystoreShell.COMMAND_SCOPE, name = "keystore-key-add")
public class KeystoreKeyAddCommand extends KeystoreAwareCommand implements Action {

    @Option(name = "-a", aliases = "--new-alias", required = false, multiValued = false)
    String alias;

    @Option(name = "-f", aliases = "--from-file", required = false, multiValued = false)
    String contentFile;

    @Option(name = "-c", aliases = "--content", required = false, multiValued = false)
    String content;

    @Override
    public Object execute() throws Exception {
        String contentToAdd = null;
        if (CommonUtils.isValid(content)) {
            contentToAdd = content;
        } else {
            if (CommonUtils.isValid(contentFile)) {
                File f = new File(contentFile);
                // A missing path ends the command here, before any read is tried.
                if (!f.exists()) {
                    System.err.println(String.format("ERROR: file [%s] not found", contentFile));
                    return null;
                }
                try {
                    // This single-argument form decodes the bytes with the platform default
                    // charset.
                    contentToAdd = FileUtils.readFileToString(f);
                } catch (IOException e) {
                    System.err.println(String.format("ERROR: failed reading file [%s]: [%s]", contentFile, e.getMessage()));
                    return null;
                }
            }
        }
        // Also reached when neither option was set, which leaves contentToAdd null, or when the
        // file was read but its text fails the check.
        if (!CommonUtils.isValid(contentToAdd)) {
            System.err.println("ERROR: content not specified: use -f or -c option");
            return null;
        }
        try {
            // alias may be null here because -a is optional; the manager receives it unchanged.
            keystoreManager.addKey(keystoreId, alias, contentToAdd);
        } catch (Exception e) {
            System.err.println(String.format("ERROR: failed adding key: [%s]", e.getMessage()));
            return null;
        }
        System.out.println("Done");
        return null;
    }
}
