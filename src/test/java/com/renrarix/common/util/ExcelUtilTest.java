/*
 * Writes the same small workbook in the binary .xls and the XML .xlsx format. Each file is then
 * read through every path, File and stream overload of ExcelUtil and CopyOfExcelUtil. Every result
 * must equal one map from sheet name to rows of cell strings, with null for absent rows and cells.
 * A second check compares open file descriptor counts, so CopyOfExcelUtil's path and File readers
 * for .xlsx must not leave files open.
 */
package com.renrarix.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

public class ExcelUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sheet "data": a row of text, number, boolean, a formula and an error, a missing row, a row
	 * missing its first cell.
	 */
	private File workbook(Workbook workbook, String name) throws Exception {
		Sheet sheet = workbook.createSheet("data");
		Row row = sheet.createRow(0);
		row.createCell(0).setCellValue("text");
		row.createCell(1).setCellValue(12);
		row.createCell(2).setCellValue(true);
		row.createCell(3).setCellFormula("B1*2");
		row.createCell(4).setCellErrorValue(FormulaError.DIV0.getCode());
		// evaluateAll stores the formula's cached result (12 * 2 = 24), so a reader that takes
		// cached values sees "24.0".
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		// Row index 1 is never created and row 2 has only column 1, giving a gap row and a row
		// with no first cell.
		sheet.createRow(2).createCell(1).setCellValue("b");
		workbook.createSheet("empty");
		File file = tmp.newFile(name);
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
		return file;
	}

	private static void assertContent(Map sheets) {
		Map expected = new HashMap();
		// Numbers read as "12.0", booleans as "true", the error as "#DIV/0!". The gap row and
		// absent first cell become null, and the sheet with no rows gives a list holding one null.
		expected.put("data", Arrays.asList(Arrays.asList("text", "12.0", "true", "24.0", "#DIV/0!"), null, Arrays.asList(null, "b")));
		expected.put("empty", Arrays.asList((List) null));
		assertEquals(expected, sheets);
	}

	@Test
	public void bothVersionsReadXlsAndXlsx() throws Exception {
		File xls = workbook(new HSSFWorkbook(), "book.xls");
		File xlsx = workbook(new XSSFWorkbook(), "book.xlsx");

		assertContent(ExcelUtil.extractTextFromXLS(xls.getPath()));
		assertContent(ExcelUtil.extractTextFromXLS(xls));
		assertContent(ExcelUtil.extractTextFromXLS(new FileInputStream(xls)));
		assertContent(ExcelUtil.extractTextFromXLS2007(xlsx.getPath()));
		assertContent(ExcelUtil.extractTextFromXLS2007(xlsx));
		assertContent(ExcelUtil.extractTextFromXLS2007(new FileInputStream(xlsx)));

		assertContent(CopyOfExcelUtil.extractTextFromXLS(xls.getPath()));
		assertContent(CopyOfExcelUtil.extractTextFromXLS(xls));
		assertContent(CopyOfExcelUtil.extractTextFromXLS(new FileInputStream(xls)));
		// The cast throws ClassCastException unless the JVM's operating system bean implements the
		// Unix interface, so this check runs only on such platforms.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// The count is taken after the stream-based reads, which leave their streams to the test.
		// Only the two following reads are measured, and any handle they keep raises the count.
		long openFiles = os.getOpenFileDescriptorCount();
		assertContent(CopyOfExcelUtil.extractTextFromXLS2007(xlsx.getPath()));
		assertContent(CopyOfExcelUtil.extractTextFromXLS2007(xlsx));
		assertEquals(openFiles, os.getOpenFileDescriptorCount());
	}
}
