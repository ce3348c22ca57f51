/*
 * Checks under Robolectric how FileUtils.readFile chooses its source. A readable file path wins
 * over an asset name or a flag. A null path falls back to the bundled assets: OTA.fot by name or
 * with true, and OTA1.fot with false. A numbered asset that does not exist throws IOException.
 */
package com.obvabex.fotalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obvabex.fotalib.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void aPathIsReadBeforeTheAssetAndTheAssetsByName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = File.createTempFile("image", ".fot");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The three bytes of the temporary file are returned even though an asset name is also
        // given.
        assertArrayEquals(new byte[]{1, 2, 3}, FileUtils.readFile(file.getPath(), context, "OTA.fot"));
        assertArrayEquals(new byte[]{1, 2, 3}, FileUtils.readFile(file.getPath(), context, true));

        byte[] ota = FileUtils.readFile(context, "OTA.fot");
        // The bundled OTA.fot asset is 3072 bytes, so any mix-up with the 3-byte file would show
        // here.
        assertEquals(3072, ota.length);
        assertArrayEquals(ota, FileUtils.readFile(null, context, "OTA.fot"));
        assertArrayEquals(ota, FileUtils.readFile(null, context, true));
        // With a null path, false selects the same bytes as the OTA1.fot asset.
        assertArrayEquals(FileUtils.readFile(context, "OTA1.fot"), FileUtils.readFile(null, context, false));
        try {
            FileUtils.readFile(context, 3);
            fail("3.fot is no asset");
        } catch (IOException expected) {
            // the numbered asset is missing
        }
        file.delete();
    }
}
