/*
 * Stand-in for the SecureClientLogin class of ranger-plugins-common, which has no
 * getKeytabContent in any served version. Only that member is here; compiled ahead of the Ranger
 * jar, this class wins over the jar's.
 */
package org.apache.hadoop.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SecureClientLogin {
    /**
     * The text of the file at the path, without its trailing line break: in simple mode, the
     * Basic auth password.
     */
    public static String getKeytabContent(String keytabPath) {
        try {
            String content = new String(Files.readAllBytes(Paths.get(keytabPath)), StandardCharsets.UTF_8);
            return content.replaceAll("\\r?\\n$", "");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
