package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtilities {

    /** The contents archive bundled in the app's assets. */
    public static final String CONTENTS_ARCHIVE = "contents.zip";

    private FileUtilities() {
    }

    /**
     * Copies the bundled contents archive into file.
     */
    public static void writeContentsArchive(Context context, File file) throws IOException {
        try (InputStream in = context.getAssets().open(CONTENTS_ARCHIVE);
             OutputStream out = new FileOutputStream(file)) {
            ContentsManager.copy(in, out);
        }
    }
}
