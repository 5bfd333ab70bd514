package app.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class HttpTool {

    /**
     * Reads the whole stream, closes it, and decodes it with the given encoding.
     */
    public static String readData(InputStream in, String encoding) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return new String(out.toByteArray(), encoding);
    }
}
