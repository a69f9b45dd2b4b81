package org.belvelin.ota;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import io.sigpipe.jbsdiff.Patch;

/** Applies bsdiff patches. */
public class BelvelinPatch {

    /** Writes oldFile patched by patchFile to newFile; returns 0, or 1 when the patch cannot be applied. */
    public static int patch(String oldFile, String patchFile, String newFile) {
        try {
            byte[] oldBytes = Files.readAllBytes(new File(oldFile).toPath());
            byte[] patchBytes = Files.readAllBytes(new File(patchFile).toPath());
            new File(newFile).getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(newFile)) {
                Patch.patch(oldBytes, patchBytes, out);
            }
            return 0;
        } catch (Exception e) {
            CodePushLog.log("Unable to apply patch " + patchFile + ": " + e);
            return 1;
        }
    }
}
