/*
 * Loads svarog.properties from the working directory, opens a JDBC connection from its db.url,
 * db.user and db.password keys, runs the report named by the first argument in the format given by
 * the second with every id argument null, and prints the result.
 */
package norsavo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

import org.joda.time.DateTime;

public class Main {

    public static void main(String[] args) throws Exception {

        Properties rbConfig = new Properties();
        try (FileInputStream in = new FileInputStream("svarog.properties")) {
            rbConfig.load(in);
        }
        Connection conn = DriverManager.getConnection(rbConfig.getProperty("db.url"),
                rbConfig.getProperty("db.user"), rbConfig.getProperty("db.password"));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // With all id arguments null, only the OBJ_ID or village_code configuration keys can
        // supply parameters; the returned code is not checked.
        GeneratePdf.executeReport(rbConfig, args[0], null, null, null, null, null, null, null, args[1],
                new DateTime(), outputStream, conn);
        byte[] data = outputStream.toByteArray();

        // Prints the raw report bytes as a bracketed list of signed decimal values.
        System.out.println(Arrays.toString(data));

    }
}
