/*
 * Tests GeneratePdf.executeReport against a PostgreSQL database, with one params.jrxml template
 * copied under three report names into a fresh temporary folder that print.jrxml_path points at.
 * Each run exports into memory, and the PDF text is extracted so the template's printed parameter
 * lines can be matched as substrings. The tests cover recompiling .jasper files, PDF and Excel
 * export, and which parameters are passed for given arguments and settings. They also check that
 * each failure returns -1000 instead of throwing. Properties set on rbConfig stay in force for the
 * rest of the test that set them.
 */
package norsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratePdfTest {

    // One report under the names that choose parameters; it prints a line "KEY=value Class" a parameter.
    private static final String[] REPORTS = {"params", "ReportControls", "dopis_params"};
    /**
     * Boxed as a Long so assertEquals compares it by value with the Long that executeReport
     * returns.
     */
    private static final Long FAILED = -1000L;

    /**
     * A new folder for each test, so .jasper files compiled by one test never affect another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Properties rbConfig = new Properties();
    private Connection conn;

    @Before
    public void setUp() throws Exception {
        for (String name : REPORTS) {
            // All three names get the same template, so every report prints the parameters it
            // receives.
            Files.copy(getClass().getResourceAsStream("/params.jrxml"), new File(folder.getRoot(), name + ".jrxml").toPath());
        }
        rbConfig.setProperty("print.jrxml_path", folder.getRoot().getPath());
        // Closed in tearDown; failuresReturnMinus1000 closes it early, and closing an already
        // closed JDBC connection does nothing.
        conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "");
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    /**
     * Static so MainTest can reuse it; collapsing whitespace runs to one space lets a value and
     * its class match as "KEY=value Class" whatever line breaks PDFBox puts out.
     */
    static String pdfText(byte[] pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
        }
    }

    /**
     * Passes a fixed DateTime so the print_date line is predictable, and asserts the success code
     * 0 before the output is decoded.
     */
    private String run(String reportName, Long applicantId, Long applicationId, String dateFrom, String dateTo,
            String batchObjectId, String appId, Long jobObjId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(Long.valueOf(0), GeneratePdf.executeReport(rbConfig, reportName, applicantId, applicationId,
                dateFrom, dateTo, batchObjectId, appId, jobObjId, "PDF", new DateTime(2026, 1, 2, 3, 4, 5, 0), out, conn));
        return pdfText(out.toByteArray());
    }

    /**
     * Returns the code instead of asserting it; the output is thrown away and no print date is
     * given.
     */
    private Long fail(String reportName, String appId) {
        return GeneratePdf.executeReport(rbConfig, reportName, null, 7L, null, null, null, appId, null, "PDF", null,
                new ByteArrayOutputStream(), conn);
    }

    private static void assertHas(String text, String... lines) {
        for (String line : lines) {
            assertTrue(line + " in " + text, text.contains(line));
        }
    }

    @Test
    public void recompilesMissingAndOlderJasperFiles() throws Exception {
        // Running only "params" must leave a compiled .jasper for every template in the folder.
        run("params", null, 7L, null, null, null, null, null);
        for (String name : REPORTS) {
            assertTrue(name, new File(folder.getRoot(), name + ".jasper").isFile());
        }
        long modified = new File(folder.getRoot(), "params.jrxml").lastModified();
        File older = new File(folder.getRoot(), "params.jasper");
        File newer = new File(folder.getRoot(), "ReportControls.jasper");
        // params.jasper is made older than its template and ReportControls.jasper newer, so only
        // the first must be recompiled on the next run.
        older.setLastModified(modified - 60000);
        newer.setLastModified(modified + 60000);
        run("params", null, 7L, null, null, null, null, null);
        assertTrue(older.lastModified() > modified - 60000);
        assertEquals(modified + 60000, newer.lastModified());
    }

    @Test
    public void exportsPdfWithApplicationId() throws Exception {
        // The report receives the template folder with a trailing separator as its path parameter.
        assertHas(run("params", null, 7L, null, null, null, null, null),
                "APPLICATION_ID=7 Long", "path=" + folder.getRoot().getPath() + "/ String");
    }

    @Test
    public void exportsExcel() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(Long.valueOf(0), GeneratePdf.executeReport(rbConfig, "params", null, 7L, null, null, null, null,
                null, "EXCEL", null, out, conn));
        try (ZipInputStream xlsx = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // Skips entries until xl/sharedStrings.xml, where the workbook keeps its cell text; if
            // that entry is absent, getNextEntry returns null and the test fails.
            while (!xlsx.getNextEntry().getName().equals("xl/sharedStrings.xml")) {
            }
            assertHas(new String(xlsx.readAllBytes(), StandardCharsets.UTF_8), "APPLICATION_ID=7 Long");
        }
    }

    @Test
    public void choosesParametersFromArguments() throws Exception {
        // ReportControls takes the application id as APPID, a BigDecimal, even though an applicant
        // id is also given.
        assertHas(run("ReportControls", 3L, 7L, null, null, null, null, null), "APPID=7 BigDecimal");
        assertHas(run("params", 3L, 7L, null, null, null, null, null), "application_id=7 Integer",
                "applicant_id=3 Integer", "print_date=2026-01-02 03:04:05.0 Timestamp");
        // With a date range, the dates are passed as strings and APPLICATION_ID is left out.
        String dates = run("params", null, 7L, "2026-01-01", "2026-02-01", null, null, null);
        assertHas(dates, "date_from=2026-01-01 String", "date_to=2026-02-01 String");
        assertFalse(dates.contains("APPLICATION_ID"));
        assertHas(run("params", null, null, null, null, "42", null, null), "object_id=42 String");
        assertHas(run("params", null, null, null, null, null, null, 5L), "ID_SIMULAZIONE=5 Long");
        // A given appId wins over batchObjectId: APP_ID is passed and object_id is not.
        String appId = run("params", null, null, null, null, "42", "12", null);
        assertHas(appId, "APP_ID=12 BigDecimal");
        assertFalse(appId.contains("object_id"));
    }

    @Test
    public void choosesParametersFromSettings() throws Exception {
        // The surrounding spaces show that the value is trimmed before it becomes the Long 11.
        rbConfig.setProperty("user.obj_id", " 11 ");
        rbConfig.setProperty("arch_no", "A-1");
        assertHas(run("dopis_params", null, 7L, null, null, null, null, null), "APPLICATION_ID=7 Long",
                "USER_OBJ_ID=11 Long", "APP_OBJ_ID=7 Long", "ARCH_NO_SEQ=A-1 String");
        // An OBJ_ID setting is passed as an Integer and replaces USER_OBJ_ID.
        rbConfig.setProperty("OBJ_ID", "9");
        String objId = run("dopis_params", null, 7L, null, null, null, null, null);
        assertHas(objId, "OBJ_ID=9 Integer");
        assertFalse(objId.contains("USER_OBJ_ID"));
        // With village_code set, the params report gets that value and no OBJ_ID.
        rbConfig.setProperty("village_code", "V1");
        String village = run("params", null, 7L, null, null, null, null, null);
        assertHas(village, "village_code=V1 String");
        assertFalse(village.contains("OBJ_ID"));
    }

    @Test
    public void failuresReturnMinus1000() throws Exception {
        // Failing cases in order: a missing template, a non-numeric appId, and dopis_params
        // without user.obj_id and then still without arch_no.
        assertEquals(FAILED, fail("missing", null));
        assertEquals(FAILED, fail("params", "x12"));
        assertEquals(FAILED, fail("dopis_params", null));
        rbConfig.setProperty("user.obj_id", "11");
        assertEquals(FAILED, fail("dopis_params", null));
        // The template path then points to a file, then is unset, and finally the connection is
        // closed.
        rbConfig.setProperty("print.jrxml_path", new File(folder.getRoot(), "params.jrxml").getPath());
        assertEquals(FAILED, fail("params", null));
        rbConfig.remove("print.jrxml_path");
        assertEquals(FAILED, fail("params", null));
        rbConfig.setProperty("print.jrxml_path", folder.getRoot().getPath());
        conn.close();
        assertEquals(FAILED, fail("params", null));
    }
}
