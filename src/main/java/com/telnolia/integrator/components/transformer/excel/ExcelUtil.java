/*
 * Converts a binary .xls workbook into an XMLDoc with a Workbook root, one Sheet element per
 * sheet, a Row per existing row and a Cell per existing cell, the shape ExcelParser reads back.
 * Each Cell carries its spreadsheet location and a type attribute naming how its value was
 * written. Formula cells also carry their formula text.
 */
package com.telnolia.integrator.components.transformer.excel;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.EmptyStackException;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Util functions
 * 
 */
public final class ExcelUtil {
	
	private ExcelUtil(){
	}
	
	private static final IntegratorLog LOG = new IntegratorLog(ExcelUtil.class);
	
	/**
	 * Turns a 1-based row and a 0-based column into a label: col 2 and row 5 give "C5". For col
	 * 27, 27 / 26 = 1 gives A and 27 % 26 = 1 gives B, so row 5 gives "AB5".
	 */
	public static String toExcelLocation(final int row, final int col){
		StringBuilder sBuilder = new StringBuilder();
		if(col > 25){
			sBuilder.append(Character.toUpperCase((char)((col / 26) + 97 - 1)));
		}
		sBuilder.append(Character.toUpperCase((char) ((col % 26) + 97)));
		sBuilder.append(row);
		return sBuilder.toString();
	}
	
	public static XMLDoc toXMLDoc(InputStream input) throws IOException{
		// US symbols keep the decimal separator a dot whatever the default locale is.
		DecimalFormat dec = new DecimalFormat("0.000",new DecimalFormatSymbols(Locale.US));
		HSSFWorkbook workbook = new HSSFWorkbook(input);
		XMLDoc doc = new XMLDoc("Workbook");		
		final XMLElement root = doc.getRoot();
		
		final int numSheets = workbook.getNumberOfSheets();
		
		for (int i = 0; i < numSheets; i++) {
			final XMLElement xmlSheet = root.addElement("Sheet");
			xmlSheet.getAttributeList().add("name", workbook.getSheetName(i));
			final HSSFSheet sheet = workbook.getSheetAt(i);
			sheet.setDisplayFormulas(true);
			final int firstRow = sheet.getFirstRowNum();
			final int lastRow = sheet.getLastRowNum();
			for (int j = firstRow; j <= lastRow; j++) {
				final HSSFRow row = sheet.getRow(j);
				// Rows and cells that were never created come back null and produce no element.
				if(row != null){
					final XMLElement xmlRow = xmlSheet.addElement("Row");
					final int firstCell = row.getFirstCellNum();
					final int lastCell = row.getLastCellNum();
					for (int k = firstCell; k <= lastCell; k++) {
						final HSSFCell cell = row.getCell((short) k);
						if(cell != null){
							final XMLElement xmlCell = xmlRow.addElement("Cell");
							// j is a 0-based row index, so j + 1 matches spreadsheet row
							// numbering, while k stays 0-based as toExcelLocation expects.
							xmlCell.getAttributeList().add("location", toExcelLocation(j + 1, k));
							switch (cell.getCellType()) {
								case HSSFCell.CELL_TYPE_NUMERIC:
									if (HSSFDateUtil.isCellDateFormatted(cell)) {
										xmlCell.getAttributeList().add("type", "Date");
										xmlCell.setDate(HSSFDateUtil.getJavaDate(cell.getNumericCellValue()));
									}else{
										xmlCell.getAttributeList().add("type", "Numeric");
										double val = cell.getNumericCellValue();
										// Values that Double.toString writes with an exponent are
										// written in plain form. For example, 1.0E7 becomes
										// "10000000.000" through dec and then "10000000" once
										// ".000" is cut, while 1.0E-5 takes the BigDecimal path
										// and becomes "0.00001".
										if (Double.isNaN(val)) {
											xmlCell.setString(cell.getStringCellValue());
										} else if (Double.toString(val).toUpperCase().indexOf('E') > -1) {
											String fmt = Math.abs(val) < 1 ? BigDecimal.valueOf(val).stripTrailingZeros().toPlainString() : dec.format(val);
											if (fmt.endsWith(".000")) {
												fmt = fmt.substring(0, fmt.length() - 4);
											}
											xmlCell.setString(fmt);
										} else {
											xmlCell.setDouble(val);
										}										
										
									}
									break;
								case HSSFCell.CELL_TYPE_STRING:
									xmlCell.getAttributeList().add("type", "String");
									xmlCell.setString(cell.getStringCellValue());
									break;
								case HSSFCell.CELL_TYPE_FORMULA:
									xmlCell.getAttributeList().add("type", "Formula");
									// A formula that getCellFormula cannot rebuild throws
									// EmptyStackException; it is logged, and the Cell then has no
									// formula attribute.
									try {
										xmlCell.getAttributeList().add("formula",
												cell.getCellFormula());
									} catch (EmptyStackException ese) {
										LOG.debug(ese.getMessage());
									}

									// The formula's cached numeric result is written by the same
									// rules as a plain number.
									double val = cell.getNumericCellValue();
									if (Double.isNaN(val)) {
										xmlCell.setString(cell.getStringCellValue());
									} else if (Double.toString(val).toUpperCase().indexOf('E') > -1) {
										String fmt = Math.abs(val) < 1 ? BigDecimal.valueOf(val).stripTrailingZeros().toPlainString() : dec.format(val);
										if (fmt.endsWith(".000")) {
											fmt = fmt.substring(0, fmt.length() - 4);
										}
										xmlCell.setString(fmt);
									} else {
										xmlCell.setDouble(val);
									}
									break;
								case HSSFCell.CELL_TYPE_BOOLEAN:
									xmlCell.getAttributeList().add("type", "Boolean");
									xmlCell.setBoolean(cell.getBooleanCellValue());
									break;
								case HSSFCell.CELL_TYPE_ERROR:
									xmlCell.getAttributeList().add("type", "Error");
									xmlCell.setInteger(cell.getErrorCellValue());
									break;
								// Blank cells and any other type get a Cell element with only its
								// location attribute.
								default:
									break;
							}
						}				
					}
				}
			}
		}
		return doc;
	}	
}
