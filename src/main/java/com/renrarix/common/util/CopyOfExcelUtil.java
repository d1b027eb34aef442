/*
 * Reads every sheet of an Excel workbook into a Map from sheet name to a list of rows, where each
 * row is a list of cell texts. The XLS overloads parse the older binary format through HSSF from a
 * path, a File or a stream. The XLS2007 overloads parse the newer format through XSSF from a path.
 * Both walk rows and cells by index and put null where a row or cell is missing, so list positions
 * match spreadsheet positions. Because the result is a HashMap, sheet order is not kept.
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

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CopyOfExcelUtil {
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
		// Keyed by sheet name. Each value is a List whose entries are either null (missing row) or
		// a List of Strings and nulls.
		Map map = new HashMap();
		HSSFWorkbook xlsDocument = new HSSFWorkbook(documentInputStream);
		HSSFSheet xSheet = null;
		HSSFRow xRow = null;
		HSSFCell xCell = null;

		List listFromOneSer = null;
		List rowCells = null;
		for (int k = 0; k < xlsDocument.getNumberOfSheets(); k++) {
			xSheet = xlsDocument.getSheetAt(k);
			if(null==xSheet){
				continue;
			}
			listFromOneSer = new ArrayList();
			// getLastRowNum is the zero-based index of the last row, hence <=. A sheet with only
			// rows 0 and 2 gives [row0, null, row2].
			for (int rowNum = 0; rowNum <= xSheet.getLastRowNum(); rowNum++) {
				xRow = xSheet.getRow(rowNum);
				if(null==xRow){
					listFromOneSer.add(null);
					continue;
				}
				rowCells = new ArrayList();
				// getLastCellNum is one past the last cell index, hence <. A row without cells
				// returns -1 and yields an empty list.
				for (int cellNum = 0; cellNum < xRow.getLastCellNum(); cellNum++) {
					xCell = xRow.getCell(cellNum);
					if(null==xCell){
						rowCells.add(null);
						continue;
					}
					// Numeric cells are converted through double, so 5 becomes "5.0". Dates also
					// come out as their numeric serial value.
					// a formula cell is read by the type of its cached result
					int cellType = xCell.getCellType() == xCell.CELL_TYPE_FORMULA ? xCell.getCachedFormulaResultType() : xCell.getCellType();
					if(cellType == xCell.CELL_TYPE_NUMERIC){ // 数字
						rowCells.add(String.valueOf(xCell.getNumericCellValue()));
					}else if (cellType == xCell.CELL_TYPE_BOOLEAN){//布尔
						rowCells.add(String.valueOf(xCell.getBooleanCellValue()));
					}else if (cellType == xCell.CELL_TYPE_ERROR){//错误
						// Error cells become Excel's display text for the error code, such as
						// "#DIV/0!".
						rowCells.add(FormulaError.forInt(xCell.getErrorCellValue()).getString());
					}else{// 字符串
						// Text cells and blank cells end up here; a blank cell gives an empty
						// string.
						rowCells.add(xCell.getStringCellValue());
					}
				}
				listFromOneSer.add(rowCells);
			}
			map.put(xSheet.getSheetName(), listFromOneSer);
		}

		return map;
	}

	/**
	 * 新版Excel文件的处理
	 * 
	 * @param documentF
	 * @return Map
	 * @throws Exception
	 */
	public static Map extractTextFromXLS2007(File documentF) throws Exception {
		String documentPath = documentF.getPath();
		return extractTextFromXLS2007(documentPath);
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
		Map map = new HashMap();

		// Opens the workbook directly from the path rather than through a stream.
		XSSFWorkbook xlsDocument = new XSSFWorkbook(documentPath);

		XSSFSheet xSheet = null;
		XSSFRow xRow = null;
		XSSFCell xCell = null;
		List rowCells = null;
		List listFromOneSer = null;
		for (int k = 0; k < xlsDocument.getNumberOfSheets(); k++) {
			xSheet = xlsDocument.getSheetAt(k);
			if (xSheet == null) {
				continue;
			}
			listFromOneSer = new ArrayList();
			for (int rowNum = 0; rowNum <= xSheet.getLastRowNum(); rowNum++) {
				xRow = xSheet.getRow(rowNum);
				if(null==xRow){
					listFromOneSer.add(null);
					continue;
				}
				rowCells = new ArrayList();
				for (int cellNum = 0; cellNum < xRow.getLastCellNum(); cellNum++) {
					xCell = xRow.getCell(cellNum);
					if(null==xCell){
						rowCells.add(null);
						continue;
					}
					// a formula cell is read by the type of its cached result
					int cellType = xCell.getCellType() == xCell.CELL_TYPE_FORMULA ? xCell.getCachedFormulaResultType() : xCell.getCellType();
					// Same mapping as the XLS method; checking boolean before numeric does not
					// change the result.
					if (cellType == xCell.CELL_TYPE_BOOLEAN){//布尔					
						rowCells.add(String.valueOf(xCell.getBooleanCellValue()));					
					}else if(cellType == xCell.CELL_TYPE_NUMERIC){ // 数字					
						rowCells.add(String.valueOf(xCell.getNumericCellValue()));
					}else if (cellType == xCell.CELL_TYPE_ERROR){//错误
						rowCells.add(FormulaError.forInt(xCell.getErrorCellValue()).getString());
					}else{// 字符串						
						rowCells.add(xCell.getStringCellValue());
					}
				}
				listFromOneSer.add(rowCells);
			}
			// Prints each sheet name to standard output as the sheet is added.
			System.out.println("xSheet is " +xSheet.getSheetName());
			map.put(xSheet.getSheetName(), listFromOneSer);
		}
		// closes the file without writing the workbook back to it
		xlsDocument.getPackage().revert();
		return map;
	}

	/**
	 * Reads a fixed local workbook and prints the resulting map; any exception is printed, not
	 * rethrown.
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
