/*
 * Compiles any stale JRXML report templates in the configured folder, builds one parameter map
 * chosen by which arguments and configuration keys are present, fills the named compiled .jasper
 * report through the given JDBC connection, and writes it to the output stream as PDF or XLSX. It
 * returns 0 when the export completes and -1000 when the path is missing or unusable or any
 * exception is thrown.
 */
package norsavo;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class GeneratePdf {

	final static Logger log4j = LogManager.getLogger(GeneratePdf.class.getName());
	
	/*
	 * Fills the given report and exports it as PDF or EXCEL to the output stream.
	 * Returns 0 on success and -1000 on failure.
	 */
	public static Long executeReport(Properties rbConfig, String reportName,
			Long applicantId, Long applicationId,String archive_datefrom,String archive_dateto,String  batch_object_id,String app_id, Long job_obj_id,String doc_type,DateTime ref_date,OutputStream outputStream, Connection conn) {

		// The value returned is whatever is set last: 0 after the export steps finish, or -1000
		// from an early return or the catch.
		Long errorCode = 0L;

		try {

			HashMap hm = null;
			String path = rbConfig.getProperty("print.jrxml_path");

			if (path == null) {
				log4j.error("Reports path is not properly configured. Configure the " +
						"print.jrxml_path variable in svarog.properties");
				return -1000L;
			} else {
				log4j.debug("Reports path:" + path);
			}

			File folder = new File(path);
			// listFiles returns null when the path is not a readable directory, which is handled
			// as a configuration error below.
			File[] listOfJrxmls = folder.listFiles();
			if(listOfJrxmls != null) {

				// recompile every jrxml whose .jasper is missing or older
				for (File file : listOfJrxmls) {

					log4j.debug("Processing report:" + file.getName());

					// The suffix test has no dot, so any file name ending in "jrxml" qualifies.
					if (file.isFile() && file.getName().endsWith("jrxml")) {

						// Every ".jrxml" in the absolute path is replaced, for example
						// /reports/a.jrxml becomes /reports/a.jasper.
						String jasperFilePath = file.getAbsolutePath().replace(".jrxml", ".jasper");
						File jasper = new File(jasperFilePath);

						// A template is compiled only when its .jasper is absent or its
						// modification time is newer, so unchanged templates are not recompiled on
						// every call.
						if (!jasper.exists() || (file.lastModified() > jasper.lastModified())) {

							log4j.debug("Recompiling:" + file.getName());

							JasperCompileManager.compileReportToFile(file.getAbsolutePath(), jasperFilePath);
						}
					}
				}
			} else {
				log4j.error("Reports path is not properly configured. " +
						"Configure the print.jrxml_path variable in svarog.properties to" +
						" point to an existing dir on your system where the svarog jrxmls can be found!");
				return -1000L;
			}

			/*
			 * Determine report file names
			 */
			String jrxmlFileName = path + "/" + reportName + ".jrxml";
			// Only the .jasper file is filled; the .jrxml name is used just for logging.
			String jasperFileName = path + "/" + reportName + ".jasper";

			log4j.debug("Executing:" + jrxmlFileName);

			// A null connection passes this check, and a closed one only sets the code and logs,
			// so the fill is still attempted.
			if (conn != null && conn.isClosed()) {
				log4j.error("Database connection is closed!");
				errorCode = -1000L;
			} else {
				log4j.debug("Database connection is successful");
			}

			// Each later block whose test holds replaces hm with a new map, so the last matching
			// block decides the parameters; only the "dopis" block adds to the existing map.
			if(applicationId!=null&&applicantId==null)
			{
				hm = new HashMap();
				hm.put("path", path + "/");
				hm.put("APPLICATION_ID", applicationId);
				log4j.debug("Report parameters:",hm);

			}else if(applicationId!=null){
				BigDecimal convertLongappID = new BigDecimal(applicationId.longValue());
				if(reportName.equals("ReportControls")){

					hm = new HashMap();
					hm.put("path", path + "/");
					hm.put("APPID", convertLongappID);
					log4j.debug("Report parameters:",hm);

				}else if (applicantId!=null&& archive_datefrom==null) {

					hm = new HashMap();
					hm.put("path", path + "/");
					// intValue keeps only the low 32 bits, so ids above Integer.MAX_VALUE change
					// value.
					hm.put("application_id", applicationId.intValue());
					hm.put("applicant_id", applicantId.intValue());
					hm.put("print_date", new Timestamp(ref_date.getMillis()));
					log4j.debug("Report parameters:",hm);
				}

			}
			if (archive_datefrom!=null&&archive_dateto!=null){

				hm = new HashMap();
				hm.put("path", path + "/");
				hm.put("date_from", archive_datefrom);
				hm.put("date_to", archive_dateto);
				log4j.debug("Report parameters:",hm);

			}
			if (batch_object_id!=null) {

				hm = new HashMap();
				hm.put("path", path + "/");
				hm.put("object_id", batch_object_id);
				log4j.debug("Report parameters:",hm);


			}
			if(job_obj_id!=null)
			{
				hm = new HashMap();
				hm.put("path", path + "/");
				hm.put("ID_SIMULAZIONE", job_obj_id);
				log4j.debug("Report parameters:",hm);

			}

			if (app_id!=null){
				// A non-numeric app_id throws NumberFormatException, caught below as -1000.
				BigDecimal convertLongappID = new BigDecimal(app_id);

				hm = new HashMap();
				hm.put("path", path + "/");
				hm.put("APP_ID", convertLongappID);

				log4j.debug("Report parameters:",hm);

			}
			if (reportName.startsWith("dopis") && applicationId!=null) {

				// No block above built a map when archive_datefrom came without archive_dateto.
				if (hm == null) {
					hm = new HashMap();
					hm.put("path", path + "/");
				}

				// A missing "user.obj_id" or "arch_no" key makes get return null and toString
				// throw; a non-numeric user id fails in Long.valueOf.
				String userObjId = rbConfig.get("user.obj_id").toString().trim();
				String archNo = rbConfig.get("arch_no").toString().trim();

				log4j.debug("userObjId:" + userObjId);

				hm.put("USER_OBJ_ID", Long.valueOf(userObjId));
				hm.put("APP_OBJ_ID", applicationId);
				hm.put("ARCH_NO_SEQ", archNo);

			}

			// The OBJ_ID and village_code keys come from configuration, so when set they discard
			// every map built from the arguments, including the "dopis" additions.
			String obj_id_str = rbConfig.getProperty("OBJ_ID");
			if (obj_id_str != null) {

				hm = new HashMap();
				hm.put("path", path + "/");
				hm.put("OBJ_ID", Integer.valueOf(obj_id_str));
				log4j.debug("Report parameters:",hm);

			}

			String villageCode = rbConfig.getProperty("village_code");

			if (villageCode != null) {

				hm = new HashMap();
				hm.put("path", path + "/");
				hm.put("village_code", villageCode);
				log4j.debug("Report parameters:", hm);

			}

			JasperPrint jprint = JasperFillManager.fillReport(jasperFileName,hm,conn);
			// A null doc_type throws; a value other than "PDF" or "EXCEL" writes nothing but still
			// returns 0.
			if(doc_type.equals("PDF")) {
				JRExporter exporter = new JRPdfExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jprint);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
				exporter.exportReport();
			}
			if(doc_type.equals("EXCEL"))
			{        
                JRXlsxExporter exporter = new JRXlsxExporter();
                exporter.setParameter(JRXlsExporterParameter.JASPER_PRINT, jprint);
                exporter.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outputStream);
                exporter.exportReport();
			}

			// Logged for either format once the export steps finish.
			log4j.debug("Generating PDF is successful");

			errorCode = 0L;

		} catch (Exception e) {
			log4j.error("Generating PDF failed!",e);
			errorCode = -1000L;
		}
		return errorCode;
	}
}
