/*
 * Reads every sheet of an Excel workbook, in the older binary format or the newer one, into a Map
 * from sheet name to a list of rows of cell texts. Each public overload only opens the input and
 * builds the matching workbook type. extractText walks each sheet through the shared Sheet, Row
 * and Cell interfaces, so both formats give identical structures. Missing rows and cells appear as
 * null, so list positions match spreadsheet positions, and sheet order is not kept because the
 * result is a HashMap.
 */
package com.renrarix.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtil {
	/**
	 * 从指定excel文档读取内容
	 * 
	 * @param documentPath
	 * @return Map
	 * @throws IOException
	 */
	public static Map extractTextFromXLS(String documentPath)
			throws IOException {
		return extractTextFromXLS(new FileInputStream(documentPath));
	}

	/**
	 * 从指定excel文档读取内容
	 * 
	 * @param document
	 * @return Map
	 * @throws IOException
	 */
	public static Map extractTextFromXLS(File document) throws IOException {
		return extractTextFromXLS(new FileInputStream(document));
	}

	/**
	 * 从指定excel文档读取内容
	 * 
	 * @param documentInputStream
	 * @return Map
	 * @throws IOException
	 */
	public static Map extractTextFromXLS(InputStream documentInputStream)
			throws IOException {
		Map map = new HashMap();
		HSSFWorkbook xlsDocument = new HSSFWorkbook(documentInputStream);

		List listFromOneSer = null;

		HSSFSheet xSheet = null;
		for (int k = 0; k < xlsDocument.getNumberOfSheets(); k++) {
			xSheet = xlsDocument.getSheetAt(k);
			if (null == xSheet) {
				continue;
			}

			listFromOneSer = extractText(xSheet);

			map.put(xSheet.getSheetName(), listFromOneSer);
		}

		return map;
	}

	/**
	 * 新版Excel文件的处理
	 * 
	 * @param documentPath
	 * @return Map
	 * @throws Exception
	 */
	public static Map extractTextFromXLS2007(String documentPath)
			throws Exception {
		// The path and File overloads both go through the stream overload, so the workbook is
		// built in only one place.
		return extractTextFromXLS2007(new FileInputStream(documentPath));
	}

	/**
	 * 新版Excel文件的处理
	 * 
	 * @param documentF
	 * @return Map
	 * @throws Exception
	 */
	public static Map extractTextFromXLS2007(File documentF) throws Exception {
		return extractTextFromXLS2007(new FileInputStream(documentF));
	}

	/**
	 * 新版Excel文件的处理
	 * 
	 * @param documentInputStream
	 * @return Map
	 * @throws Exception
	 */
	public static Map extractTextFromXLS2007(InputStream documentInputStream)
			throws Exception {
		Map map = new HashMap();

		XSSFWorkbook xlsDocument = new XSSFWorkbook(documentInputStream);

		List listFromOneSer = null;

		XSSFSheet xSheet = null;
		for (int k = 0; k < xlsDocument.getNumberOfSheets(); k++) {
			xSheet = xlsDocument.getSheetAt(k);
			if (xSheet == null) {
				continue;
			}
			listFromOneSer = extractText(xSheet);
			map.put(xSheet.getSheetName(), listFromOneSer);
		}
		return map;
	}

	/**
	 * Returns one entry for each row index from 0 to getLastRowNum: null for a missing row,
	 * otherwise a List of cell strings with null for missing cells. Numeric values go through
	 * double, so 5 becomes "5.0".
	 */
	private static List extractText(Sheet xSheet) {
		Row xRow = null;
		Cell xCell = null;
		List rowCells = null;
		List listFromOneSer = null;

		// Presized to the number of rows the loop will add.
		listFromOneSer = new ArrayList(xSheet.getLastRowNum() + 1);
		for (int rowNum = 0; rowNum <= xSheet.getLastRowNum(); rowNum++) {
			xRow = xSheet.getRow(rowNum);
			if (null == xRow) {
				listFromOneSer.add(null);
				continue;
			}
			rowCells = new ArrayList();
			// getLastCellNum is one past the last cell index, or -1 for a row without cells, which
			// gives an empty list.
			for (int cellNum = 0; cellNum < xRow.getLastCellNum(); cellNum++) {
				xCell = xRow.getCell(cellNum);

				if (null == xCell) {
					rowCells.add(null);
					continue;
				}

				// a formula cell is read by the type of its cached result
				int cellType = xCell.getCellType() == xCell.CELL_TYPE_FORMULA ? xCell.getCachedFormulaResultType() : xCell.getCellType();
				// The continue skips the remaining checks, giving the same result as an else-if
				// chain.
				if (cellType == xCell.CELL_TYPE_BOOLEAN) { // 布尔
					rowCells.add(String.valueOf(xCell.getBooleanCellValue()));
					continue;
				} 
				
				if (cellType == xCell.CELL_TYPE_NUMERIC) { // 数字
					rowCells.add(String.valueOf(xCell.getNumericCellValue()));
				} else if (cellType == xCell.CELL_TYPE_ERROR) { // 错误, as Excel shows it: "#DIV/0!"
					rowCells.add(FormulaError.forInt(xCell.getErrorCellValue()).getString());
				} else {// 字符串
					// Text and blank cells, and formulas with a text result.
					rowCells.add(xCell.getStringCellValue());
				}
			}
			listFromOneSer.add(rowCells);
		}

		return listFromOneSer;
	}

	/**
	 * Reads a fixed local workbook through the path overload and prints the map; exceptions are
	 * printed, not rethrown.
	 */
	public static void main(String[] args) throws Exception {

		try {
			String path = "d:/测试.xlsx";

			Map m = extractTextFromXLS2007(path);

			MapUtil.printMap(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
