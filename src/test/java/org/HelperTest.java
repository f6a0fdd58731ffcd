/*
 * Checks that Helper's encryption round-trips: the ciphertext differs from the plaintext,
 * decrypting it restores the original with its non-ASCII characters, and decrypting text that
 * encrypt never produced throws.
 */
package org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Test
    public void encryptedTextDecryptsBackAndOtherInputThrows() throws Exception {
        String secret = Helper.encrypt("token=42&user=玩家");
        assertNotEquals("token=42&user=玩家", secret);
        assertEquals("token=42&user=玩家", Helper.decrypt(secret));
        assertThrows(Exception.class, () -> Helper.decrypt("bm90IGEgY2lwaGVydGV4dA=="));
    }
}
