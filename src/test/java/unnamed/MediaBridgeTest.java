/*
 * Tests MediaBridge in two roles. First, it decrypts a window of file bytes where part of the file
 * is one AES-CTR range and plain patches overwrite the decrypted bytes. Second, it opens offline
 * files only under an episode root. The first test builds its ciphertext with ctr and then checks
 * three cases: a read that runs from plain bytes into the range, a short key, and a counter that
 * would wrap. The second test writes a temporary segment and checks that three paths are refused
 * with one fixed message.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaBridgeTest {
    /**
     * Sixteen ASCII bytes give an AES-128 key. The fixture builder and every decryptRange call
     * share it, so the ciphertext and the decryption match.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    /**
     * CTR encryption and decryption are the same operation. The result is what the file stores for
     * a range whose first byte uses the counter iv.
     */
    private static byte[] ctr(byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    @Test
    public void encryptedRangesDecryptFromAnyOffsetAndPlainPatchesWin() throws Exception {
        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++) {
            // Truncating i * 7 to a byte gives a varied pattern, so a byte placed at the wrong
            // offset changes the comparison.
            plain[i] = (byte) (i * 7);
        }
        byte[] iv = new byte[16];
        iv[15] = 5;
        // Bytes 100..299 of the file are encrypted as one CTR range; 0..99 are plain.
        byte[] file = plain.clone();
        // File bytes 100..299 are replaced by their ciphertext. The counter starts at iv for file
        // offset 100.
        System.arraycopy(ctr(iv, Arrays.copyOfRange(plain, 100, 300)), 0, file, 100, 200);
        List<EncryptedRange> ranges = new ArrayList<>(List.of(new EncryptedRange(100, 200, iv)));
        ArrayList<PlainPatch> patches = new ArrayList<>(List.of(new PlainPatch(250, new byte[]{1, 2, 3})));
        MediaBridge decryptor = new MediaBridge(30, ranges, patches);

        // A read starting 41 bytes into the range (mid-block) and crossing its start.
        byte[] window = Arrays.copyOfRange(file, 90, 260);
        // The window covers file offsets 90..259. Window indexes 0..9 are plain, and indexes
        // 10..169 are range offsets 0..159, which is exactly ten 16-byte blocks.
        decryptor.decryptRange(90, window, KEY);
        byte[] expected = Arrays.copyOfRange(plain, 90, 260);
        // The patch at file offset 250 lands at window index 160 (range offset 150). Its three
        // bytes replace the decrypted bytes there.
        expected[250 - 90] = 1;
        expected[251 - 90] = 2;
        expected[252 - 90] = 3;
        assertArrayEquals(expected, window);

        try {
            // Fifteen bytes is not an AES key length, so the call must throw
            // IllegalArgumentException.
            decryptor.decryptRange(0, new byte[16], new byte[15]);
            fail("a 15-byte key was accepted");
        } catch (IllegalArgumentException expectedFailure) {
        }
        byte[] last = new byte[16];
        // With every IV byte at 0xff the counter is already at its maximum. A read at range offset
        // 32 is block 2, which needs the counter plus 2, and that goes past 128 bits.
        Arrays.fill(last, (byte) 0xff);
        MediaBridge wrapping = new MediaBridge(30, new ArrayList<>(List.of(new EncryptedRange(0, 64, last))), new ArrayList<>());
        try {
            wrapping.decryptRange(32, new byte[16], KEY);
            fail("a counter that wraps around was accepted");
        } catch (Exception overflow) {
            assertEquals("视频计数器溢出", overflow.getMessage());
        }
    }

    @Test
    public void theOfflineSourceOpensOnlyFilesInsideItsEpisodeFolder() throws Exception {
        File root = Files.createTempDirectory("episode").toFile();
        File segment = new File(root, "hls_x/0000.ts");
        segment.getParentFile().mkdirs();
        Files.write(segment.toPath(), new byte[188]);
        File outside = File.createTempFile("other", ".ts");
        MediaBridge source = new MediaBridge(root);
        // open answers the length of the whole 188-byte segment.
        assertEquals(188, source.open(new DataSpec(Uri.fromFile(segment))));
        source.close();
        // There are three refused paths: a temp file elsewhere, a sibling folder whose name is the
        // root's name plus "2", and the root directory itself.
        for (File refused : new File[]{outside, new File(root, "../" + root.getName() + "2/0000.ts"), root}) {
            try {
                new MediaBridge(root).open(new DataSpec(Uri.fromFile(refused)));
                fail("opened " + refused);
            } catch (IllegalArgumentException expected) {
                assertEquals("离线短剧引用越界", expected.getMessage());
            }
        }
    }
}
