/*
 * Lays a table out over one or more PDF pages by cutting its rows into chunks that fit the space
 * left on each page, and draws each chunk as a bitmap. render builds a Table from the properties
 * and adds up row heights as it goes. When the next row would overflow, it draws the rows gathered
 * so far, asks PdfReportRenderer for a new page and content stream, and continues there.
 * RendererImageHelper turns each chunk, given as a JTable, into the image.
 */
package com.fendenex.environet.evo.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.swing.JTable;

import lombok.Data;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Service;

@Service
public class PdfTableRenderer {
  private final RendererImageHelper rendererImageHelper;
  final PDFont BODY_FONT = PDType1Font.HELVETICA;
  final float BODY_FONT_SIZE = 10;
  /**
   * Font bounding box values are in thousandths of the font size, so dividing by 1000 and
   * multiplying by 10 gives the box height in points; a box 1000 units high would give 10.
   */
  final float BODY_FONT_HEIGHT = BODY_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * BODY_FONT_SIZE;
  final float BODY_INTER_LINE_SPACING = BODY_FONT_HEIGHT * .375f;
  final float LINE_THICKNESS = .2f;
  final float CELL_MARGIN = 2;

  public float render(
      PdfReportRenderer pdfReportRenderer,
      PdfTableProperties pdfTableProperties,
      float startX,
      float startY,
      float scale) throws IOException {

    PDPageContentStream contentStream = pdfReportRenderer.getContentStreamForPage(pdfTableProperties.getCurrentPage(), pdfTableProperties.isLandscape());

    final Table table = new Table(this, pdfTableProperties.getTableWidth(), pdfTableProperties.getColumnHeaders());
    table.setContent(pdfTableProperties.getContent(), pdfTableProperties.getSummaryRowLabels());

    // Room for the title and one table header is reserved first; availablePageHeight is then what
    // is left for rows above the bottom margin.
    float nextY = startY - PdfReportRenderer.TITLE_FONT_HEIGHT;
    nextY -= table.getHeaderHeight();
    float availablePageHeight = nextY - PdfReportRenderer.PAGE_MARGIN;
    List<Table.Row> rows = table.getRows();
    // This loop never measures or draws row 0, and drawing starts at index 1; with fewer than two
    // rows nothing is drawn and the reserved position is returned.
    int startRow = 1;
    float tableHeight = table.getHeaderHeight();

    for (int stopRow = 1; stopRow < rows.size(); stopRow++) {

      // The last row closes the final chunk: the chunk is drawn below nextY, and nextY moves down
      // by its height so the caller gets the position under the table.
      if(stopRow +1>= rows.size()) {
        JTable renderTable = table.convertToJTable(startRow, stopRow);
        BufferedImage image = rendererImageHelper.createImageFromJTable(renderTable, scale);
        PDImageXObject xImage = LosslessFactory.createFromImage(pdfTableProperties.getDoc(), image);
        nextY -= renderTable.getHeight();
        // The image is placed at the JTable's own width and height in points, so scale changes
        // only the pixel resolution, not the drawn size.
        contentStream.drawImage(xImage, startX, nextY, renderTable.getWidth(), renderTable.getHeight());
      } else {
        Table.Row row = rows.get(stopRow);
        if(tableHeight + row.getHeight() > availablePageHeight) {
          // If the first row on a page already overflows, there is nothing to draw before the page
          // break; nextY is not lowered here because the page is being left.
          if (stopRow > startRow) {
            JTable renderTable = table.convertToJTable(startRow, stopRow - 1);
            BufferedImage image = rendererImageHelper.createImageFromJTable(renderTable, scale);
            PDImageXObject xImage = LosslessFactory.createFromImage(pdfTableProperties.getDoc(), image);
            contentStream.drawImage(xImage, startX, nextY - renderTable.getHeight(), renderTable.getWidth(),
                renderTable.getHeight());
          }
          startRow = stopRow;
          contentStream = addPage(pdfReportRenderer, pdfTableProperties);
          nextY = PdfReportRenderer.getPageHeight(pdfTableProperties.isLandscape()) - PdfReportRenderer.PAGE_MARGIN - table.getHeaderHeight();
          availablePageHeight = nextY - PdfReportRenderer.PAGE_MARGIN;
          tableHeight = table.getHeaderHeight();
        }
      }
      tableHeight += rows.get(stopRow).getHeight();
    }

    return nextY;
  }

  private PDPageContentStream addPage(PdfReportRenderer pdfReportRenderer, PdfTableProperties pdfTableProperties) throws IOException {
    PDPage newPage = pdfReportRenderer.addPage(pdfTableProperties.isLandscape());
    return pdfReportRenderer.getContentStreamForPage(newPage, pdfTableProperties.isLandscape());
  }

  public PdfTableRenderer(RendererImageHelper rendererImageHelper) {
    this.rendererImageHelper = rendererImageHelper;
  }

  @Data
  public static class PdfTableProperties {
    private PDDocument doc;
    private PDPage currentPage;
    private float tableWidth;
    private String columnHeaders[];
    private String content[][];
    private List<String> summaryRowLabels;
    private boolean isLandscape;
  }
}
