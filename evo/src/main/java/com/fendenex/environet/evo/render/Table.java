package com.fendenex.environet.evo.render;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * 
 * Class for maintaining a table model for PdfTableRenderer
 * 
 */
public class Table {

	private RendererTextHelper rendererTextHelper = RendererTextHelper.getInstance();

	private PdfTableRenderer renderer;

	private float allocatedWidth;
	private String[] columnHeaders;
	private float[] columnWidths;
	private List<Row> rows = new ArrayList<>();

	private final float MIN_COLUMN_WIDTH;

	public Table(PdfTableRenderer renderer, float allocatedWidth, String[] columnHeaders) {
		this.renderer = renderer;
		this.allocatedWidth = allocatedWidth;
		this.columnHeaders = columnHeaders;
		// The minimum column width is the body-font width of "Wi" plus both cell margins plus 0.2
		// on each side, the same amount later subtracted to get a column's usable text width.
		MIN_COLUMN_WIDTH = rendererTextHelper.getStringWidth("Wi", renderer.BODY_FONT, renderer.BODY_FONT_SIZE)
				+ (2 * renderer.CELL_MARGIN) + (renderer.LINE_THICKNESS * 2);
	}

	public float getWidth() {
		return allocatedWidth;
	}

	public float getHeight() {

		float height = 0f;

		for (Row row : rows) {
			height += row.getHeight();
		}

		return height;

	}

	public List<Row> getRows() {
		return rows;
	}

	private void addRow(String[] rowContent, boolean isSummaryRow) {
		rows.add(new Row(rowContent, isSummaryRow));
	}

	float getHeaderHeight() {
		if (rows.size() > 0)
			return rows.get(0).getHeight();
		return 0f;
	}

	/**
	 * Pads the content, sizes the columns, wraps the cell text and builds the rows
	 * (header row first).
	 * 
	 * @param content
	 * @param summaryRowLabels
	 */
	void setContent(String[][] content, List<String> summaryRowLabels) {

		if (content == null) {
			content = new String[0][0];
		}
		int numColumns = 0;

		for (String[] columns : content) {
			numColumns = Math.max(numColumns, columns.length);
		}

		// Short rows are padded with empty strings up to the widest row, so every later loop can
		// index all columns. This replaces rows inside the caller's array.
		for (int i = 0; i < content.length; i++) {
			if (content[i].length < numColumns) {
				String[] temp = content[i];
				content[i] = new String[numColumns];
				for (int j = 0; j < content[i].length; j++) {
					if (j < temp.length) {
						content[i][j] = temp[j];
					} else {
						content[i][j] = "";
					}
				}
			}
		}

		// The table is widened, never narrowed, so that every column can get at least the minimum
		// width. For example, 4 columns with a minimum of 30 make the table at least 120 wide.
		float minPossibleWidth = MIN_COLUMN_WIDTH * numColumns;
		if (allocatedWidth < minPossibleWidth) {
			allocatedWidth = minPossibleWidth;

		}

		// Prepend the column header row
		String[][] temp = new String[content.length + 1][numColumns];
		for (int i = 0; i < numColumns; i++) {
			temp[0][i] = (columnHeaders.length > i) ? columnHeaders[i] : "";
		}
		for (int i = 0; i < content.length; i++) {
			for (int j = 0; j < content[i].length; j++) {
				temp[i + 1][j] = content[i][j];
			}
		}
		content = temp;

		// find the longest string for each column
		float[] longestStringForColumn = new float[numColumns];

		// Vs. the longest string without spaces -- this is used for padding columns to fit
		float[] longestNonspaceStringForColumn = new float[numColumns];
		
		for (String[] columns : content) {

			for (int j = 0; j < columns.length; j++) {

				String cellContent = columns[j];

				longestStringForColumn[j] = Math.max(longestStringForColumn[j],
						rendererTextHelper.getStringWidth(cellContent, renderer.BODY_FONT, renderer.BODY_FONT_SIZE));

				float longestSegmentLength = 0f;
				for (String line : cellContent.split("\\s")) {
					float segmentLength = rendererTextHelper.getStringWidth(line, renderer.BODY_FONT, renderer.BODY_FONT_SIZE);
					if (segmentLength > longestSegmentLength) {
						longestSegmentLength = segmentLength;
					}
				}
				if(longestSegmentLength > longestNonspaceStringForColumn[j]) {
					longestNonspaceStringForColumn[j] = longestSegmentLength;
				}
			}
		}

		// find column widths (as percentage and float) so total equals allocated width
		// This basically sets each column length to be relative to the total sum of widths
		columnWidths = new float[numColumns];
		float superMaxLength = 0f;
		float[] columnWidthPercentagesOfSuperMax = new float[numColumns];

		for (float v : longestStringForColumn) {
			superMaxLength += v;
		}

		// Each column's share is its widest cell divided by the sum of the widest cells. For
		// example, 100 and 300 give 0.25 and 0.75, which is 100 and 300 of an allocated width of
		// 400.
		for (int i = 0; i < longestStringForColumn.length; i++) {
			columnWidthPercentagesOfSuperMax[i] = longestStringForColumn[i] / superMaxLength;
		}

		for (int i = 0; i < columnWidthPercentagesOfSuperMax.length; i++) {
			// Min column widths
			float newWidth =  allocatedWidth * columnWidthPercentagesOfSuperMax[i];
			columnWidths[i] = (newWidth > MIN_COLUMN_WIDTH)?newWidth:MIN_COLUMN_WIDTH;
		}

		// Widths of individual content strings in each column -- if above total max width, 
		//we'll allot more if the width is over longest string without space
		//this is columnWidths without margins and padding
		
		float[] usableColumnWidths = new float[numColumns];
		float[] overUnderWidths = new float[numColumns];

		for(int i=0; i < columnWidths.length; i++) {
			usableColumnWidths[i] = columnWidths[i] - (2*renderer.CELL_MARGIN) - (renderer.LINE_THICKNESS * 2);
		}
		
		float totalOverage = 0f;
		for (int i=0; i < columnWidths.length; i++) {

			// A positive value is slack beyond the longest word that has no spaces. A negative
			// value means that word will not fit on one line.
			overUnderWidths[i] = usableColumnWidths[i] - longestNonspaceStringForColumn[i];
			totalOverage += overUnderWidths[i];
		}
		
		//recalculate columnWidths based on total overage across all columns
		float overUnderPerColumn = (numColumns > 0)?(totalOverage/numColumns):0f;
		
		for (int i=0; i < columnWidths.length; i++) {
			float newWidth = columnWidths[i] - overUnderWidths[i] + overUnderPerColumn;
			columnWidths[i] = (newWidth > MIN_COLUMN_WIDTH)?newWidth:MIN_COLUMN_WIDTH;
			
			usableColumnWidths[i] = columnWidths[i] - (2*renderer.CELL_MARGIN) - (renderer.LINE_THICKNESS * 2);
			
		}
		
		float totalRecalculatedWidth = 0f;
		int numberOfColumnsOver = 0;
		for(float columnWidth: columnWidths) {
			
			totalRecalculatedWidth += columnWidth;
			if(columnWidth > MIN_COLUMN_WIDTH){
				numberOfColumnsOver++;
			}
		}
		
		// Shrink the wider columns until the table fits the allocated width
		float previousTotalWidth = Float.MAX_VALUE;
		while(totalRecalculatedWidth > allocatedWidth && numberOfColumnsOver > 0
				&& totalRecalculatedWidth < previousTotalWidth) {
			previousTotalWidth = totalRecalculatedWidth;
			float stillOverage = totalRecalculatedWidth - allocatedWidth;
			float overPerColumn = stillOverage / numberOfColumnsOver;
			
			for (int i=0; i < columnWidths.length; i++) {
				if(columnWidths[i] > MIN_COLUMN_WIDTH) {
					columnWidths[i] = ((columnWidths[i] - overPerColumn) > MIN_COLUMN_WIDTH)?(columnWidths[i] - overPerColumn):MIN_COLUMN_WIDTH; 
					usableColumnWidths[i] = columnWidths[i] - (2*renderer.CELL_MARGIN) - (renderer.LINE_THICKNESS * 2);
				}
			}
			totalRecalculatedWidth = 0f;
			numberOfColumnsOver = 0;
			for(float columnWidth: columnWidths) {
				
				totalRecalculatedWidth += columnWidth;
				if(columnWidth > MIN_COLUMN_WIDTH){
					numberOfColumnsOver++;
				}
			}
			
		}
		
		//Use java awt font metrics to measure text width within column
		Canvas canvas = new Canvas();
		// Wrapping is measured with AWT metrics for SansSerif bold 10, the header font, not with
		// the body font used for the column sizing above.
		FontMetrics metrics = canvas.getFontMetrics(new Font("SansSerif", Font.BOLD, 10));
		
		// Split long words for each row/column in String[][] content
		for (int i = 0; i < content.length; i++) {
			for (int j = 0; j < content[i].length; j++) {
				String fullLine = content[i][j];
				float fullLineWidth = metrics.stringWidth(fullLine);
				if (fullLineWidth > usableColumnWidths[j]) {
					String[] words = fullLine.split("\\s"); //divide into words
					String contentReformatted = "";
					String lineReformatted = "";
					for (String word : words) {
						//check if word is wider than column -- then divide into chars
						float wordWidth = metrics.stringWidth(word);
						//split long words into chars
						while (wordWidth > usableColumnWidths[j]) {
							if (lineReformatted.length() > 0) {
								contentReformatted += lineReformatted
										+ "\n";
								lineReformatted = "";
							}
							int endIndex = word.length();
							// After this loop endIndex is one below the longest prefix that fits,
							// because of the post-decrement. That is why the substring calls add
							// 1.
							do {
								wordWidth = metrics.stringWidth(word
										.substring(0, endIndex--));
							} while (wordWidth > usableColumnWidths[j]);

							contentReformatted += word.substring(0,
									endIndex + 1)
									+ "\n";
							word = word.substring(endIndex + 1);
							wordWidth = metrics.stringWidth(word);
						}
						//add words to each line until you run out of space
						String lineThusFar = (lineReformatted.length() > 0) ? lineReformatted
								+ " " + word : word;
						float lineWidth = metrics.stringWidth(lineThusFar);
						// The comparison is strict, so a line that exactly fills the usable width
						// is pushed onto a new line.
						if (lineWidth < usableColumnWidths[j]) {
							lineReformatted = lineThusFar;
						} else {
							contentReformatted += lineReformatted + "\n";
							lineReformatted = word;
						}
					}
					// The last partial line is appended without a trailing newline. Cells that
					// already fit are left unchanged.
					contentReformatted += lineReformatted;
					content[i][j] = contentReformatted;
				}
			}
		}

		for (int i = 0; i < content.length; i++) {
			boolean isSummaryRow = false;
			// Only the last four rows, which can include the header row in short tables, are
			// checked. A row is a summary row when its first cell starts with a non-empty label.
			if (i > content.length - 5 && summaryRowLabels != null) {
				label_loop: for (String summaryLabel : summaryRowLabels) {
					if (content[i][0] != null && summaryLabel != null) {
						if (!summaryLabel.isEmpty() && content[i][0].startsWith(summaryLabel)) {
							isSummaryRow = true;
							break label_loop;
						}
					}
				}
			}
			addRow(content[i], isSummaryRow);
		}
	}

	/**
	 * Convert to a Java GUI Swing JTable
	 * 
	 * @param startRow
	 * @param endRow	 
	 * @return JTable
	 */
	JTable convertToJTable(int startRow, int endRow) {

		// Row 0 is the header row. startRow and endRow are inclusive indexes into rows, and endRow
		// is capped at the last row index, rows.size() - 1.
		String[][] data = new String[Math.min(rows.size() - 1, endRow) - startRow + 1][columnHeaders.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = rows.get(i + startRow).getValues();
		}

		// The header row's values become the JTable column names, so the header also appears as
		// data when startRow is 0.
		JTable jTable = new JTable(data, rows.get(0).values);
		
		//Force word wrapping in cells, headers
		MultiLineRenderer render = new MultiLineRenderer(renderer, this.rows, startRow);
		MultiLineHeaderRenderer headerRender = new MultiLineHeaderRenderer(renderer);
		
		int tableWidth = 0;
		for (int i = 0; i < jTable.getColumnModel().getColumnCount(); i++) {
			jTable.getColumnModel().getColumn(i).setCellRenderer(render);
			jTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRender);
			// The column widths are truncated to int, while tableWidth adds up the float widths.
			jTable.getColumnModel().getColumn(i).setWidth((int) columnWidths[i]);
			tableWidth += columnWidths[i];
		}

		int totalHeight = 0;

		//Try to adjust height based on effect of multi-line cell values
		for (int row = 0; row < jTable.getRowCount(); row++) {
	        int rowHeight = jTable.getRowHeight(row);
	        TableColumnModel model = jTable.getColumnModel();
	        for (int column = 0; column < model.getColumnCount(); column++) {
	            Component comp = jTable.prepareRenderer(jTable.getCellRenderer(row, column), row, column);
	            rowHeight = Math.max(comp.getPreferredSize().height, rowHeight);
	        }
	        jTable.setRowHeight(row, rowHeight);
	        totalHeight += rowHeight;
	    }
		
		
		// Tables with two rows or fewer get 4.4 times the measured height, and larger tables get
		// 1.1 times.
		if(jTable.getRowCount() <= 2){
			totalHeight += (totalHeight * 3.4);
		} else {
			totalHeight += (totalHeight * .1);
		}
		jTable.setSize(tableWidth, totalHeight);
		
		//Setting table header height
		JTableHeader jHeader = jTable.getTableHeader();
		// The header height is the height computed for the first Row, not the height Swing
		// measures.
		jHeader.setSize(tableWidth, (int) getHeaderHeight());

		return jTable;
	}

	public class Row {

		private float height;
		private String[] values;
		private boolean isSummaryRow;

		/**
		 * The height comes from the cell with the most newline-separated lines. Null cells count
		 * as one line. For example, 3 lines give 3 font heights, 2 inter-line spacings and 2 cell
		 * margins.
		 */
		Row(String[] values, boolean isSummaryRow) {
			this.values = values;
			this.isSummaryRow = isSummaryRow;

			int numLines = 1;
			for (String value : values) {
				if (value != null) {
					String[] valParts = value.split("\n");
					if (valParts.length > numLines) {
						numLines = valParts.length;
					}
				}

			}

			float rowInterLineSpacing =  (numLines - 1) * renderer.BODY_INTER_LINE_SPACING;
			
			this.height = (numLines * renderer.BODY_FONT_HEIGHT) + rowInterLineSpacing
							 + (2 * renderer.CELL_MARGIN);
		}

		public float getHeight() {

			return height;
		}

		public String[] getValues() {

			return values;
		}

		public boolean isSummaryRow() {

			return isSummaryRow;
		}

	}

	//Render multiline cell values
	private static class MultiLineRenderer extends JTextArea implements TableCellRenderer {
		private static final long serialVersionUID = 1L;
		PdfTableRenderer renderer;
		List<Row> rows;
		int startRow;
		
	    MultiLineRenderer(PdfTableRenderer tableRenderer, List<Row> tableRows, int startRow) {
	    	renderer = tableRenderer;
	    	rows = tableRows;
	    	this.startRow = startRow;
	        setOpaque(true);
	        setLineWrap(true);
	        setWrapStyleWord(true);  //Force wrap on whitespace only for word (instead of character)
	    }

	    @Override
	    public Component getTableCellRendererComponent(
	            JTable table, Object value, boolean isSelected,
	            boolean hasFocus, int row, int column) {
	    	
	    	//boldify summary rows
	    	int fontStyle = (rows.get(row + startRow).isSummaryRow() ? Font.BOLD : Font.PLAIN);
	    	
	        // A new Font is created on every call, because each row can switch between bold and
	        // plain.
	        setFont(new Font("SansSerif", fontStyle, 10));
	        setText((value == null) ? "" : value.toString());
	        return this;
	    }
	}
	
	//Render header cell values
	private static class MultiLineHeaderRenderer extends JTextArea implements TableCellRenderer {
		private static final long serialVersionUID = 1L;

	    MultiLineHeaderRenderer(PdfTableRenderer tableRenderer) {
	    	setEditable(false);
	        setLineWrap(true);
	        setOpaque(false);
	        setFocusable(false);
	        setWrapStyleWord(true);
	        LookAndFeel.installBorder(this,"TableHeader.cellBorder");
	        setFont(new Font("SansSerif", Font.BOLD, 10));
	        
	    }

	    @Override
	    public Component getTableCellRendererComponent(JTable table,
	                                                   Object value,
	                                                   boolean isSelected,
	                                                   boolean hasFocus,
	                                                   int row,
	                                                   int column) {
	        setText((value == null) ? "" : value.toString());
	        return this;
	    }
	}

}
