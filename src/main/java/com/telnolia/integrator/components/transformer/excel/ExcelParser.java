/*
 * Builds an Excel workbook in memory from XML of the Workbook/Sheet/Row/Cell shape that
 * ExcelUtil.toXMLDoc writes, using Digester rules set up once in the constructor. A fresh workbook
 * is pushed as the stack root, and each Sheet, Row and Cell element creates the matching POI
 * object from the object just below it. Cell attributes are then routed through setProperties to
 * setters on one shared CellAdapter, and the element's text goes to setCellValue. The row and cell
 * counters, the adapter and its style cache are instance state reused across parses, so
 * parseToWorkbook clears them first and both public methods are synchronized.
 */
package com.telnolia.integrator.components.transformer.excel;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.Digester;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.xml.sax.Attributes;

/**
 * Excel parser.
 * 
 */
public class ExcelParser {

	private static final IntegratorLog LOG = new IntegratorLog(ExcelParser.class);

	private final transient Digester digester;
	/**
	 * Index of the next row in the current sheet. It is reset to 0 for each Sheet element, so rows
	 * are placed in document order.
	 */
	private transient int currentRow;
	/**
	 * Index of the next cell in the current row, reset to 0 for each Row element.
	 */
	private transient short currentCell;
	/**
	 * One adapter serves every cell: CellObjectCreator repoints it at each new cell, so it only
	 * describes the cell whose element is being processed.
	 */
	private final transient CellAdapter cellAdapter;

	public ExcelParser() {
		cellAdapter = new CellAdapter();

		digester = new Digester();
		// Turns off external entity expansion and external DTD loading on the underlying SAX
		// parser. A parser that rejects a feature name only causes a debug log line.
		disableFeature("http://xml.org/sax/features/external-general-entities");
		disableFeature("http://xml.org/sax/features/external-parameter-entities");
		disableFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
		digester.addFactoryCreate("Workbook/Sheet", new SheetObjectCreator());
		digester.addFactoryCreate("Workbook/Sheet/Row", new RowObjectCreator());
		digester.addFactoryCreate("Workbook/Sheet/Row/Cell", new CellObjectCreator());
		// Each Cell attribute is passed to the CellAdapter setter of the same name. The
		// zero-parameter call rule then passes the element's body text to setCellValue when the
		// element ends, which is after the attributes have been applied.
		digester.addSetProperties("Workbook/Sheet/Row/Cell");
		digester.addCallMethod("Workbook/Sheet/Row/Cell", "setCellValue", 0);
	}
		
	/**
	 * HSSFWorkbook.write serializes the parsed workbook in the binary .xls format. Closing a
	 * ByteArrayOutputStream keeps its contents, so toByteArray still works after the finally
	 * block.
	 */
	public synchronized byte[] parseToByteArray(InputStream input) throws Exception{
		HSSFWorkbook workbook = parseToWorkbook(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			workbook.write(baos);
		} finally {
			baos.close();
		}
		return baos.toByteArray();
	}
	
	public synchronized HSSFWorkbook parseToWorkbook(InputStream input) throws Exception{	
		// Clearing first matters because the style cache holds styles created in the previous
		// workbook, and reusing them here would put another workbook's styles on this workbook's
		// cells.
		clear();
		HSSFWorkbook workbook = new HSSFWorkbook();
		// The workbook is the stack root, so SheetObjectCreator finds it with peek(0) and the
		// CellAdapter setters find it with digester.getRoot().
		digester.push(workbook);
		digester.parse(input);
		return workbook;
	}
	
	private void disableFeature(String feature) {
		try {
			digester.setFeature(feature, false);
		} catch (Exception e) {
			LOG.debug(e.getMessage());
		}
	}
	
	private void clear(){
		digester.clear();		
		currentRow = 0;
		currentCell = 0;
		cellAdapter.styles.clear();
	}
	
	private class SheetObjectCreator extends AbstractObjectCreationFactory {		
		public Object createObject(Attributes att) throws Exception {
			final HSSFWorkbook workbook = (HSSFWorkbook) getDigester().peek(0);
			// Every sheet's rows start again at index 0.
			currentRow = 0;
			final String name = att.getValue("name");
			// Without a name attribute POI chooses the sheet name.
			if (name == null) {
				return workbook.createSheet();
			} else {
				return workbook.createSheet(name);
			}
		}
	}

	private class RowObjectCreator extends AbstractObjectCreationFactory {		
		public Object createObject(Attributes att) throws Exception {
			final HSSFSheet sheet = (HSSFSheet) getDigester().peek(0);
			currentCell = 0;
			// Post-increment gives the first Row element index 0, the second 1, and so on.
			return sheet.createRow(currentRow++);
		}
	}

	private class CellObjectCreator extends AbstractObjectCreationFactory {		
		public Object createObject(Attributes att) throws Exception {

			final HSSFRow row = (HSSFRow) getDigester().peek(0);
			// Cells take their column from their order inside the Row element, so the first Cell
			// goes to column 0 and the next to column 1, whatever their location attributes say.
			final HSSFCell cell = row.createCell(currentCell++);

			cellAdapter.cell = cell;
			cellAdapter.type = att.getValue("type");
			// cells whose style attributes are the same share one style
			StringBuilder styleKey = new StringBuilder();
			// The style key lists every attribute except type, formula and location, in document
			// order. For example, bold="true" wrapText="true" gives "bold=true;wrapText=true;".
			// Two cells with the same key reuse one HSSFCellStyle, while the same attributes in
			// another order make a separate style.
			for (int i = 0; i < att.getLength(); i++) {
				if (!"type".equals(att.getQName(i)) && !"formula".equals(att.getQName(i)) && !"location".equals(att.getQName(i))) {
					styleKey.append(att.getQName(i)).append('=').append(att.getValue(i)).append(';');
				}
			}
			cellAdapter.styleKey = styleKey.toString();
			// The formula attribute is applied when the cell is created, and setProperties later
			// calls setFormula with the same value.
			cell.setCellFormula(att.getValue("formula"));

			// Returning the adapter puts it on the Digester stack, which makes it the target of
			// the setProperties and setCellValue rules for this Cell element.
			return cellAdapter;
		}
	}

	/**
	 * Receives the attributes and text of one Cell element at a time and writes them onto the
	 * current HSSFCell. Its styles map keeps one style per style key for the whole parse.
	 */
	public class CellAdapter {

		private transient HSSFCell cell;
		private transient String type;
		private transient String styleKey;
		private final transient Map<String, HSSFCellStyle> styles = new HashMap<String, HSSFCellStyle>();

		/**
		 * The style of the cell's style attributes, made on the first setter of the first cell
		 * that has them; each setter adds its attribute to it.
		 */
		private HSSFCellStyle cellStyle(HSSFWorkbook workbook) {
			// A missing key creates and registers the style. A later setter on the same cell, or
			// any later cell with the same key, then adds to that same style object.
			HSSFCellStyle style = styles.get(styleKey);
			if (style == null) {
				style = workbook.createCellStyle();
				styles.put(styleKey, style);
			}
			return style;
		}

		/** The style's own font, made on first use (font 0 is the workbook's default). */
		private HSSFFont cellFont(HSSFWorkbook workbook, HSSFCellStyle style) {
			return style.getFontIndex() == 0 ? workbook.createFont() : workbook.getFontAt(style.getFontIndex());
		}

		/**
		 * The type attribute is compared without regard to case. Numeric uses Double.parseDouble
		 * and lets a NumberFormatException propagate, and Boolean is true only for "true" in any
		 * case. Date goes through toDate, and anything else, including no type at all, stores the
		 * text as a string.
		 */
		public void setCellValue(String value) throws Exception {
			if ("Numeric".equalsIgnoreCase(type)) {
				cell.setCellValue(Double.parseDouble(value));
			} else if ("Boolean".equalsIgnoreCase(type)) {
				cell.setCellValue("true".equalsIgnoreCase(value));
			} else if ("Date".equalsIgnoreCase(type)) {
				cell.setCellValue(toDate(value));
			} else {
				cell.setCellValue(value);
			}
		}
		
		private Date toDate(String value){
			try {				
				// The pattern is picked by length: 19 characters matches yyyy-MM-dd HH:mm:ss and
				// 10 matches yyyy-MM-dd. Any other length is read as a time of day, HH:mm:ss, and
				// text that does not parse yields null.
				if(value.length() == 19){
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
				}else if(value.length() == 10){
					return new SimpleDateFormat("yyyy-MM-dd").parse(value);
				}else{
					return new SimpleDateFormat("HH:mm:ss").parse(value);
				}				
			} catch (ParseException pe) {
				return null;
			}			
		}
		
		public void setLocation(String location) {
			//just to work arround digester
		}
		
		/**
		 * setProperties calls this with the same attribute CellObjectCreator already read.
		 */
		public void setType(String type) {
		    this.type = type;
		}
			
		public void setFormula(String formula) {
			cell.setCellFormula(formula);
		}
		
		/**
		 * Each style setter adds its attribute to the cell's style (cellStyle) and puts it on the
		 * cell. A value that toShort cannot resolve leaves the cell unchanged.
		 */
		public void setAlignment(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setAlignment(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setBorderBottom(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setBorderBottom(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setBorderLeft(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setBorderLeft(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setBorderRight(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setBorderRight(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setBorderTop(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setBorderTop(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setBottomBorderColor(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setBottomBorderColor(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setDataFormat(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setDataFormat(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setFillBackgroundColor(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setFillBackgroundColor(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setFillForegroundColor(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setFillForegroundColor(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setFillPattern(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setFillPattern(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		/**
		 * The font setters change the style's own font from cellFont, so every cell sharing a
		 * style key also shares these font changes.
		 */
		public void setFontName(String text) {
			HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
			HSSFCellStyle style = cellStyle(workbook);
			HSSFFont font = cellFont(workbook, style);
			font.setFontName(text);
			style.setFont(font);
			cell.setCellStyle(style);
		}
		
		public void setItalic(String text) {
			HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
			HSSFCellStyle style = cellStyle(workbook);
			HSSFFont font = cellFont(workbook, style);
			font.setItalic("true".equalsIgnoreCase(text));
			style.setFont(font);
			cell.setCellStyle(style);
		}

		public void setBold(String text) {
			HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
			HSSFCellStyle style = cellStyle(workbook);
			HSSFFont font = cellFont(workbook, style);
			// Any text other than "true", ignoring case, sets normal weight.
			font.setBoldweight("true".equalsIgnoreCase(text) ? HSSFFont.BOLDWEIGHT_BOLD : HSSFFont.BOLDWEIGHT_NORMAL);
			style.setFont(font);
			cell.setCellStyle(style);
		}
		
		public void setUnderline(String text) {
			HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
			HSSFCellStyle style = cellStyle(workbook);
			HSSFFont font = cellFont(workbook, style);
			// Only "double" gives a double underline; any other value sets a single underline.
			font.setUnderline("double".equalsIgnoreCase(text) ? 
					HSSFFont.U_DOUBLE : HSSFFont.U_SINGLE);
			style.setFont(font);
			cell.setCellStyle(style);
		}
		
		public void setHidden(String text) {
			HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
			HSSFCellStyle style = cellStyle(workbook);
			style.setHidden("true".equalsIgnoreCase(text));
			cell.setCellStyle(style);
		}
		
		public void setIndention(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setIndention(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setLeftBorderColor(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setLeftBorderColor(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setLocked(String text) {
			// The text must first resolve through toShort before the style is touched, and the
			// lock flag itself is true only for the text "true".
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setLocked("true".equalsIgnoreCase(text));
				cell.setCellStyle(style);
			}
		}
		
		public void setRightBorderColor(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setRightBorderColor(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setRotation(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setRotation(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setTopBorderColor(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setTopBorderColor(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setVerticalAlignment(String text) {
			final Short val = toShort(text);
			if (val != null) {
				HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
				HSSFCellStyle style = cellStyle(workbook);
				style.setVerticalAlignment(val.shortValue());
				cell.setCellStyle(style);
			}
		}
		
		public void setWrapText(String text) {
			HSSFWorkbook workbook = (HSSFWorkbook) digester.getRoot();
			HSSFCellStyle style = cellStyle(workbook);
			style.setWrapText("true".equalsIgnoreCase(text));
			cell.setCellStyle(style);
		}
		
		// resolves a HSSFCellStyle constant by name, falling back to a numeric value
		private Short toShort(String prop){
			// Returns null when the text is neither a field name nor a number.
			Short val = null;
			try{
				// The text is upper-cased and looked up as a declared HSSFCellStyle field, so
				// "align_center" is looked up as ALIGN_CENTER; for a static field getShort ignores
				// its argument. If the lookup fails, the text is parsed as a number, e.g. "2"
				// gives 2, and text that is neither yields null with a debug log.
				Field field = HSSFCellStyle.class.getDeclaredField(prop.toUpperCase());
				val = field.getShort(HSSFCellStyle.class);			
				return val; 
			}catch(Exception e){
				try{
					val = Short.valueOf(prop);
				}catch(Exception ex){
					LOG.debug(ex.getMessage());
				}
				return val;
			}
		}
	}
}
