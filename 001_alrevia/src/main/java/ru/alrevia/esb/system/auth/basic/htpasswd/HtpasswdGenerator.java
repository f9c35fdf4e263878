package ru.alrevia.esb.system.auth.basic.htpasswd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;

/**
 * Writes the htpasswd file: one "login:{SSHA}hash" line per account, the salted SHA-1 form that
 * web servers' basic auth reads (base64 of the digest followed by the salt).
 */
public class HtpasswdGenerator {

    private final File file;

    public HtpasswdGenerator(File file) {
        this.file = file;
    }

    public void generateHtpasswd(List<BasicAuthAccount> accounts, String salt) throws NoSuchAlgorithmException, IOException {
        // The same salt must have gone into hash(), or the lines will not verify. With "pepper"
        // each line holds 20 digest bytes plus 6 salt bytes, 26 bytes in 36 base64 characters.
        byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>();
        for (BasicAuthAccount account : accounts) {
            // The stored hex is parsed back to raw digest bytes. Text that is not hex makes
            // parseHex throw.
            byte[] digest = HexFormat.of().parseHex(account.getPasswordHash());
            byte[] ssha = Arrays.copyOf(digest, digest.length + saltBytes.length);
            System.arraycopy(saltBytes, 0, ssha, digest.length, saltBytes.length);
            lines.add(account.getLogin() + ":{SSHA}" + Base64.getEncoder().encodeToString(ssha));
        }
        // Files.write replaces the whole file, so it holds exactly the given accounts, and none
        // for an empty list.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * The stored hash: hex SHA-1 of the password followed by the salt.
     */
    public static String hash(String password, String salt) throws NoSuchAlgorithmException {
        // Password and salt are joined before hashing: "secret" with "pepper" hashes
        // "secretpepper".
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest((password + salt).getBytes(StandardCharsets.UTF_8)));
    }
}
