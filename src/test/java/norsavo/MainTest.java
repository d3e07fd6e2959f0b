/*
 * Runs Main.main for the "village" report in PDF form and captures what it prints to standard
 * output as a bracketed, comma-separated list of byte values. It parses the list back into bytes
 * and checks that the PDF text holds "Village " followed by the village_code read from
 * svarog.properties in the working directory.
 */
package norsavo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class MainTest {

    @Test
    public void printsTheBytesOfTheVillageReport() throws Exception {
        Properties rbConfig = new Properties();
        try (FileInputStream in = new FileInputStream("svarog.properties")) {
            rbConfig.load(in);
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        // The finally block restores System.out, so a failing run never leaves the stream
        // redirected.
        try {
            Main.main(new String[] {"village", "PDF"});
        } finally {
            System.setOut(stdout);
        }
        // For example, "[1, -2]" becomes "1,-2" and then {"1", "-2"}; Byte.parseByte accepts the
        // signed values that Java prints for bytes.
        String[] values = printed.toString().trim().replaceAll("[\\[\\] ]", "").split(",");
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = Byte.parseByte(values[i]);
        }
        assertTrue(GeneratePdfTest.pdfText(data).contains("Village " + rbConfig.getProperty("village_code")));
    }
}
