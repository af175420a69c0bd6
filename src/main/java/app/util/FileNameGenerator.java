/*
 * Builds a file name as prefix_yyMMddHHmmss_uuid.ext from the local time and a random UUID, so two
 * names made in the same second still differ.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class FileNameGenerator {

    public static String generateFileName(String prefix, String  fileExt) {
        String timestampString = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        String strippedGuid = UUID.randomUUID().toString();
        String fileName = prefix + "_" + timestampString + "_" + strippedGuid + "." + fileExt;
        return fileName;
    }
}
