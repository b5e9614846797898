package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.jaxrs.FileRenderingException;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.util.Matrix;
import org.springframework.stereotype.Service;

/**
 * 
 * <h3>About Units and Dimensions:</h3> When building pdf documents we require
 * you to understand requirements for positing elements on pdf content streams.
 * The position is specified in absolute terms from the bottom left corner of
 * the page, and the positive y axis goes up from there. However as of this time
 * we manage the placement of elements in top / down layout formatting and
 * transform the data where needed to accomodate this design. In addition we
 * measure all elements in offsets of points, which are 1/72 of an inch. To use
 * other measures of pixels would require an origin and resolution known beforehand between the view and pdf. 
 * 
 * <h3>About the content rendering lifecycle / sequence:</h3>
 * <ul>
 * <p>
 * <li>Create a pdf document via PDDocument class
 * <li>Add a page to the document via PDPage class
 * <li>Create a content stream associated with a page via the
 * PDPageContentStream. This will configure the page to allow the addition of
 * various content, including embedded images.
 * <li>This class draws elements on the page via the PDPageContentStream after
 * the configuration is done on the page
 * <li>Once the stream is done being written to the page, the stream object is
 * closed
 * <li>The pdf document is now fully built and it can be persisted, so call save
 * and the page to file or stream
 * </p>
 * </ul>
 * 
 * Our design reflects the steps above and the steps should be implemented in
 * order. There may be more than one page in the pdf document, and if so one has
 * to close the page content stream of an earlier page via
 * PDPageContentStream.close before adding a new page and its associated stream,
 * which is then used most recently for the new page.
 * 
 *
 */
@Service
public class PdfReportRenderer {

	private final PdfTableRenderer pdfTableRenderer;
	private final RendererDataHelper rendererDataHelper;
	private final RendererImageHelper rendererImageHelper;
	private final ReportletDataService reportletDataService;

	private PDDocument doc;
	private PDPage currentPage;
	private PDPageContentStream contentStream;

	// page margin in points
	static final float PAGE_MARGIN = 36L;

	// the max width and height of pdf page content area
	static final PDRectangle PAGE_RECTANGLE = PDRectangle.LETTER;

	/** The height of the drawn page: a landscape page is the letter page turned. */
	static float getPageHeight(boolean isLandscape) {
		return isLandscape ? PAGE_RECTANGLE.getWidth() : PAGE_RECTANGLE.getHeight();
	}

	// the font for titles
	private static final PDFont TITLE_FONT = PDType1Font.HELVETICA_BOLD;
	static final String DEFAULT_FONT_NAME = "SansSerif";
	private static final float TITLE_FONT_SIZE = 14;
	/**
	 * Font bounding box heights are in glyph units of 1/1000 em, so dividing by 1000 and
	 * multiplying by the point size gives the height in points.
	 */
	static final float TITLE_FONT_HEIGHT = (TITLE_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000)
			* TITLE_FONT_SIZE;

	// image resolution used when rendering text as images
	private static final int TEXT_IMAGE_DPI = 300;

	// the font for body content
	private static final float LARGE_BODY_FONT_SIZE = 14;
	private static final PDFont DEFAULT_BODY_FONT = PDType1Font.HELVETICA_BOLD;
	private static final int DEFAULT_BODY_FONT_SIZE = 10;
	/**
	 * Uses the same 1/1000 glyph-unit conversion as the title height, then scales the full
	 * bounding box down to 0.67 of its height. This gives a tighter line height for body text.
	 */
	private static final float DEFAULT_BODY_FONT_HEIGHT = (DEFAULT_BODY_FONT.getFontDescriptor().getFontBoundingBox()
			.getHeight() / 1000) * DEFAULT_BODY_FONT_SIZE * 0.67F;

	// intended number of inter-line spacing for default font size
	private static final float DEFAULT_BODY_INTER_LINE_SPACING = DEFAULT_BODY_FONT_HEIGHT * 0.375F;

	// the default line thickness in font point size for drawing shapes to
	// content stream
	private static final float DEFAULT_LINE_THICKNESS = 0.2F;

	private static final float SMALL_BODY_FONT_SIZE = 6;

	private float offsetYInContainerCoordinates = 0;

	public PdfReportRenderer(PdfTableRenderer pdfTableRenderer, RendererDataHelper rendererDataHelper,
			RendererImageHelper rendererImageHelper, ReportletDataService reportletDataService) {
		super();
		this.pdfTableRenderer = pdfTableRenderer;
		this.rendererDataHelper = rendererDataHelper;
		this.rendererImageHelper = rendererImageHelper;
		this.reportletDataService = reportletDataService;
	}

	/**
	 * Returns the bytes of the created pdf for the input report
	 * 
	 * @param ReportDto
	 *            the input report
	 * @return byte[] the pdf document as an array of bytes
	 */
	public synchronized byte[] createPdfForReport(ReportDto reportDto) {
		// initialize pdf byte array
		byte[] fileBytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {

			// check if report is valid
			if (reportDto != null) {
				// initialize the pdf document
				createPdfDocument();
				List<ReportletContainerDto> sortedContainerList = rendererDataHelper
						.sortReportletContainers(reportDto);
				// Starts at 0, so a page is added whenever a container's page number differs from
				// the previous one. This includes the first container unless its page number is 0.
				int previousPageNumber = 0;
				if (sortedContainerList != null) {

					// we need to render content based on
					// reportletContainerDtos in the sorted order and by
					// pages
					for (int i = 0; i < sortedContainerList.size(); i++) {

						// True for every container except the last. A table that overflows only
						// forces a new page when something still follows it.
						boolean hasMoreReportletsToRender = (i < (sortedContainerList
								.size() - 1))
								? true
								: false;
						ReportletContainerDto container = sortedContainerList
								.get(i);
						ReportletDto reportletDto = container.getReportlet();
						float xLocation = container.getXLocation();
						// The yLocation spans all pages and is measured downward from the top. On
						// letter paper (792 pt tall), a y of 900 becomes 108 on its page, which is
						// 684 in pdf coordinates measured from the bottom.
						float yLocation = container.getYLocation();

						// if pageNumber is new from previous container, then
						// add a page
						if (container.getPageNumber() != previousPageNumber) {
							// addPage closes the previous page's stream, so later drawing always
							// targets this new page.
							addPage(reportDto.isLandscape());
						}

						// the report yLocation spans all pages, so modulo
						// the page height so every container to be built has
						// position y < page height
						float pageHeight = getPageHeight(reportDto.isLandscape());
						float yLocationInContainerCoordinatesForCurrentPage = yLocation
								% pageHeight;

						// y = 0 is the bottom
						// y expressed relative to bottom of pdf doc content
						float yLocationInPdfCoordinates = pageHeight
								- yLocationInContainerCoordinatesForCurrentPage;

						// check what type of reportlet is in the container and
						// render correspondingly
						ReportletChartType chartType = CommonUtils
								.enumLookup(reportletDto.getChartType(),
										ReportletChartType.class);
						// The chart type decides the renderer. Any type not listed here is drawn
						// as an image.
						if (chartType.equals(ReportletChartType.TABLE)) {
							// create a table
							createTableContent(container, xLocation,
									yLocationInPdfCoordinates,
									reportDto.isLandscape());
							// if the table reported an offset and more
							// reportlets follow, continue on a new page
							if (offsetYInContainerCoordinates > 0
									&& hasMoreReportletsToRender) {
								// offsetYInContainerCoordinates keeps its last value, which only
								// table rendering sets. Once positive, it stays positive for later
								// tables until a table reports a value of 0 or less.
								addPage(reportDto.isLandscape());
							}

						} else if (chartType
								.equals(ReportletChartType.SIMPLE_VALUE)) {
							// create a text
							createSimpleValueContent(container, xLocation,
									yLocationInPdfCoordinates);

						} else if (chartType
								.equals(ReportletChartType.USER_TEXT)
								|| chartType
										.equals(ReportletChartType.QUICK_LABEL)) {
							// create a user text
							createUserTextContent(reportDto, container,
									xLocation, yLocationInPdfCoordinates);
						} else {

							// create an image
							createImageContent(container, xLocation,
									yLocationInPdfCoordinates);
						}

						// Recorded after rendering, so a table's extra page does not change the
						// page-number comparison for the next container.
						previousPageNumber = container.getPageNumber();

					}
				}
			}
		} catch (IOException e) {
			throw new FileRenderingException("Error creating PDF file.", e);
		} finally {
			try {
				// close the last pages content stream if not closed
				if (contentStream != null) {
					// Strokes any path still pending on the last page before the stream is closed.
					// Otherwise drawn lines would not be painted.
					contentStream.stroke();
					contentStream.close();
					// Cleared so a later call starts without a reference to a closed stream.
					contentStream = null;
				}

				// save the pdf document
				if (doc != null) {
					// The document is saved before it is closed, because a closed PDDocument
					// cannot be written.
					doc.save(bos);
					doc.close();
					// Cleared so the next report gets a fresh document. Without this, pages would
					// be appended to the old one.
					doc = null;
				}

			} catch (IOException e) {
				throw new FileRenderingException(
						"Error saving created PDF file.", e);
			}
		}

		// store the pdf bytes to return
		fileBytes = bos.toByteArray();
		// When reportDto is null, no document is created and the byte array is empty.
		return fileBytes;
	}

	/**
	 * add a page by creating a page and adding it to the document, then
	 * creating a content stream for the most recent page in the PDF document
	 * (closing the previous one) and writing the page number at the bottom.
	 * 
	 * @param isLandscape
	 *            whether the page is rotated to landscape
	 * @return the added page
	 */
	PDPage addPage(boolean isLandscape) throws IOException {
		if (doc == null) {
			createPdfDocument();
		}

		currentPage = new PDPage();
		currentPage.setMediaBox(PAGE_RECTANGLE);
		// The page is only marked as rotated here. The content itself is turned by the matrix in
		// getContentStreamForPage.
		currentPage.setRotation(isLandscape ? 90 : 0);

		doc.addPage(currentPage);
		// get the content stream for the last added page
		contentStream = getContentStreamForPage(currentPage, isLandscape);

		// Numbered by the document's page count, so the first page reads "- 1 -".
		String pageNumber = "- " + doc.getNumberOfPages() + " -";

		float numWidth = RendererTextHelper.getInstance().getStringWidth(
				pageNumber, DEFAULT_BODY_FONT, DEFAULT_BODY_FONT_SIZE);
		float nextX = (PAGE_RECTANGLE.getWidth() / 2)
				- (numWidth / 2);
		// Places the number inside the bottom margin: one body-font line plus inter-line spacing
		// below the 36 pt margin line.
		float nextY = PAGE_MARGIN - DEFAULT_BODY_FONT_HEIGHT
				- DEFAULT_BODY_INTER_LINE_SPACING;

		contentStream.beginText();
		contentStream.newLineAtOffset(nextX, nextY);
		contentStream.showText(pageNumber);
		contentStream.endText();

		return currentPage;
	}

	/**
	 * Create a stream to draw elements on the page, rotated for landscape
	 * pages, and setup the page content with a default font and line width.
	 * 
	 * @param page
	 * @return
	 * @throws IOException
	 */
	PDPageContentStream getContentStreamForPage(PDPage page,
			boolean isLandscape) throws IOException {

		// if docu not instantiated then create it
		if (doc == null) {
			createPdfDocument();
		}

		// if the last contentstream has not been reset then close it before
		// resetting with a new one
		if (contentStream != null) {
			// Only one content stream is kept open at a time. The previous page's stream must be
			// closed before a stream is opened on the next page.
			contentStream.close();
		}

		// create a new content stream associated with the last page
		contentStream = new PDPageContentStream(doc, page,
				PDPageContentStream.AppendMode.APPEND, false);

		if (isLandscape) {
			// rotate the coordinate system by 90 degrees for landscape pages
			Matrix transformMatrix = new Matrix(0, 1, -1, 0,
					PAGE_RECTANGLE.getWidth(), 0);
			// The matrix (0, 1, -1, 0, W, 0) maps a point (x, y) to (W - y, x). The origin
			// therefore lands at (612, 0), and text runs up the portrait sheet.
			contentStream.transform(transformMatrix);
		}

		// set default content stream properties for when the stream is opened
		// for a page - this is for prevention from having to configure for each
		// content addition to page
		contentStream.setFont(DEFAULT_BODY_FONT, DEFAULT_BODY_FONT_SIZE);
		// These defaults apply to everything drawn on this page's stream unless a renderer changes
		// them.
		contentStream.setLineWidth(DEFAULT_LINE_THICKNESS);

		return contentStream;
	}

	/**
	 * Creates an instance of a PDDocument that opens at the top of its first
	 * page.
	 */
	private void createPdfDocument() {
		// create a pdf document
		doc = new PDDocument();

		PDPageXYZDestination dest = new PDPageXYZDestination();
		// Page index 0 is the first page. A zoom of 0 keeps the viewer's current zoom.
		dest.setPageNumber(0);
		dest.setZoom(0);
		// because the pdf coordinate system's y=0 is the bottom, the top is
		// the rectangle height
		dest.setTop(Math.round(PDRectangle.LETTER.getHeight()));
		doc.getDocumentCatalog().setOpenAction(dest);

	}

	/**
	 * Renders the value stored within a simple value container as a single
	 * line of text, colored by its warning and error ranges
	 */
	private void createSimpleValueContent(ReportletContainerDto container,
			float xLocation, float yLocation) throws IOException {
		if (container != null && container.getReportlet() != null) {

			ReportletDto reportletDto = container.getReportlet();
			ReportletDataDto reportletDataDto = reportletDataService
					.getReportletData(reportletDto);
			String textContent = reportletDataDto.getStringData();
			Color color = Color.BLACK;
			try {
				// Non-numeric data throws here and keeps the text black.
				double numericValue = Double.parseDouble(textContent);
				ReportletDataDto.Range range = reportletDataDto.getRange();

				if (range != null) {
					// Error bounds are checked before warning bounds, so a value outside both is
					// shown in red. A null bound is skipped.
					if (range.getErrorLow() != null
							&& numericValue < range.getErrorLow()) {
						color = Color.RED;
					} else if (range.getErrorHigh() != null
							&& numericValue > range.getErrorHigh()) {
						color = Color.RED;
					} else if (range.getWarnLow() != null
							&& numericValue < range.getWarnLow()) {
						color = new Color(0xEECC00);
					} else if (range.getWarnHigh() != null
							&& numericValue > range.getWarnHigh()) {
						color = new Color(0xEECC00);
					}
				}
			} catch (NumberFormatException e) {
				// not numeric, keep the default color
			}

			if (reportletDto.getXAxisLabel() != null) {
				// Labels are wrapped around the value, so "label value unit" is measured as one
				// line for the image.
				textContent = reportletDto.getXAxisLabel() + " " + textContent;
			}
			if (reportletDto.getYAxis1Label() != null) {
				textContent = textContent + " " + reportletDto.getYAxis1Label();
			}
			// The page margin is added to x only for simple values. The other renderers use
			// xLocation as given.
			xLocation = PAGE_MARGIN + xLocation;

			Font font = new Font(DEFAULT_FONT_NAME, Font.PLAIN,
					DEFAULT_BODY_FONT_SIZE);
			createTextContent(textContent, xLocation, yLocation, 0, false, font,
					color, "\n", container.getWidth());

		}

	}

	/**
	 * Renders the value stored within a user text container. Any instances of
	 * "<br/>" found will be handled as carriage returns.
	 * 
	 * @param reportDto
	 * @param container
	 * @param xLocation
	 * @param yLocation
	 */
	private void createUserTextContent(ReportDto reportDto,
			ReportletContainerDto container, float xLocation, float yLocation)
			throws IOException {

		if (container != null && container.getReportlet() != null) {
			ReportletDto reportletDto = container.getReportlet();
			String textContent = reportletDataService
					.performTextVariableSubstitution(
							reportletDto.getUserData(), reportDto.getTitle());
			// Newlines are turned into "<br/>" so that both kinds of break are split by the single
			// "<br/>" separator passed below.
			textContent = textContent.replace("\n", "<br/>");
			int fontSize = DEFAULT_BODY_FONT_SIZE;
			Color color = Color.BLACK;
			int style = Font.PLAIN;
			String fontFamily = DEFAULT_FONT_NAME;
			if (reportletDto.getFontData() != null) {
				ReportletDto.FontData fontData = reportletDto.getFontData();

				// Enum names cannot contain spaces, so underscores are turned back into spaces to
				// form the AWT font family name.
				fontFamily = fontData.getFamily().name().replace("_", " ");
				fontSize = fontData.getSize() == null
						? fontSize
						: fontData.getSize().intValue();

				FontWeight fontWeight = fontData.getWeight() == null
						? FontWeight.NORMAL
						: fontData.getWeight();
				FontStyle fontStyle = fontData.getStyle() == null
						? FontStyle.NORMAL
						: fontData.getStyle();

				if (fontWeight.equals(FontWeight.BOLD)) {
					// The style flags combine with a bitwise OR, so a font can be both bold and
					// italic.
					style |= Font.BOLD;
				}
				if (fontStyle.equals(FontStyle.ITALIC)) {
					style |= Font.ITALIC;
				}

				// Colors not listed here fall to default and keep black.
				switch (fontData.getColor()) {
				case GRAY:
					color = Color.GRAY;
					break;
				case RED:
					color = Color.RED;
					break;
				case ORANGE:
					color = Color.ORANGE;
					break;
				case YELLOW:
					color = Color.YELLOW;
					break;
				case GREEN:
					color = Color.GREEN;
					break;
				case BLUE:
					color = Color.BLUE;
					break;
				case PURPLE:
					color = Color.MAGENTA;
					break;
				default:
					break;
				}
			}
			Font imageFont = new Font(fontFamily, style, fontSize);
			createTextContent(textContent, xLocation, yLocation, 0, false,
					imageFont, color, "<br/>", container.getWidth());
		}
	}

	/**
	 * Renders the title and the table of the reportlet to the content stream
	 * and records the vertical offset the table caused
	 * 
	 * @param container
	 * @param xLocation
	 * @param yLocation
	 * @param isLandscape
	 *            boolean indicator if table should be rendered as landscape
	 */
	private void createTableContent(ReportletContainerDto container,
			float xLocation, float yLocation, boolean isLandscape)
			throws IOException {

		if (container != null && container.getReportlet() != null) {

			// obtain a collection of string values via the renderer data
			// helper
			ReportletDto reportletDto = container.getReportlet();

			String title = reportletDto.getTitle() != null
					? reportletDto.getTitle()
					: "";

			String[][] fullContent = rendererDataHelper
					.getTableContent(reportletDto);

			if (fullContent != null && fullContent.length > 0) {
				// the first row holds the column headers
				int cols = fullContent[0].length;
				int totalRows = fullContent.length;

				String[] columnHeaders = new String[cols];
				// The first row holds the column headers, and every row is assumed to be as wide
				// as the header row.
				System.arraycopy(fullContent[0], 0, columnHeaders, 0, cols);

				// remove headers row from content / data
				String[][] content = new String[totalRows - 1][cols];
				// The header row is dropped. A table with only headers yields a content array with
				// zero rows.
				System.arraycopy(fullContent, 1, content, 0, totalRows - 1);

				// width of table is the container width
				int width = container.getWidth();

				// figure out if any summary row labels
				List<String> summaryRowLabels = new ArrayList<>();
				String calculationsDef = reportletDto.getUserData();
				if (calculationsDef != null
						&& calculationsDef.trim().length() > 0) {
					// The user data for a table is a ';'-separated list of ','-separated
					// calculation definitions.
					String[] calculationsDefParts = calculationsDef.split(";");

					for (String calcDef : calculationsDefParts) {
						String[] calcDefParts = calcDef.split(",");
						// a calculation definition with more than two parts
						// starts with its label
						if (calcDefParts.length > 2) {
							// Only definitions with three or more parts carry a label. For
							// example, "Total,sum,2" gives the label "Total".
							String label = calcDefParts[0];
							summaryRowLabels.add(label);
						}
					}
				}

				// X center location used to compute the x start position to
				// place the text block
				float titleXCenterLocation = xLocation
						+ container.getWidth() / 2.0F;

				// use SansSerif as default
				Font titleFont = new Font(DEFAULT_FONT_NAME, Font.BOLD,
						(int) TITLE_FONT_SIZE);

				// create the reportlet title text
				float titleHeightUsed = createTextContent(title,
						titleXCenterLocation, yLocation, 0, true, titleFont,
						Color.BLACK, "\n", width);
				// The table starts below the title, so the y passed to the table is lowered by the
				// title's height.
				yLocation = yLocation - titleHeightUsed;

				// style the pdf table
				PdfTableRenderer.PdfTableProperties tableProperties = new PdfTableRenderer.PdfTableProperties();
				// The table renderer receives the same document and page, so it can draw on and
				// add to them.
				tableProperties.setDoc(doc);
				tableProperties.setCurrentPage(currentPage);
				tableProperties.setTableWidth(width);
				tableProperties.setColumnHeaders(columnHeaders);
				tableProperties.setContent(content);
				tableProperties.setSummaryRowLabels(summaryRowLabels);
				tableProperties.setLandscape(isLandscape);

				// render the pdf table
				float tableRenderHeight = pdfTableRenderer.render(this,
						tableProperties, xLocation, yLocation,
						rendererImageHelper.getScale(TEXT_IMAGE_DPI));

				// compare where the table actually ended with where the
				// container was expected to end, both measured from the top
				// of the page
				float actualEndYInContainerCoordinates = PAGE_RECTANGLE
						.getHeight() - tableRenderHeight - titleHeightUsed;
				float theoreticalEndYInContainerCoordinates = PAGE_RECTANGLE
						.getHeight() - (yLocation - container.getHeight());
				offsetYInContainerCoordinates = actualEndYInContainerCoordinates
						- theoreticalEndYInContainerCoordinates;

			}
		}
	}

	/**
	 * Add an image representing the reportlet to the pdf page at the input x and
	 * y location, where y is the top of the image in pdf coordinates.
	 * 
	 * @param container
	 * @param xLocation 
	 * @param yLocation
	 * @throws IOException
	 */
	private void createImageContent(ReportletContainerDto container,
			float xLocation, float yLocation) throws IOException {

		// Unlike the text renderers, this method reads the reportlet without first checking that
		// the container is non-null.
		ReportletDto reportletDto = container.getReportlet();
		if (reportletDto != null) {

			BufferedImage bufferedImage = rendererImageHelper
					.createReportletImage(reportletDto, container.getWidth(),
							container.getHeight());

			// add an image to the content stream
			if (bufferedImage != null) {

				// createFromImage returns a lossless image
				PDImageXObject ximage = LosslessFactory.createFromImage(doc,
						bufferedImage);

				float imageXLocation = xLocation;
				// offset the y location by the height of the image
				float imageYLocation = yLocation - container.getHeight();
				// entire height and width of image is drawn
				float width = container.getWidth();
				float height = container.getHeight();

				// add image to the page / its content stream
				contentStream.drawImage(ximage, imageXLocation, imageYLocation,
						width, height);
			}

		}

	}

	/**
	 * Add an image showing the text rendered with a specific font and color,
	 * line by line, at the x and y location given, where y is the top of the
	 * image in pdf coordinates. The text is split into lines at the given line
	 * break.
	 * 
	 * @param text
	 * @param xLocation
	 * @param yLocation
	 * @param padding
	 * @param centerX
	 *            - boolean to compute the xLocation as the center of the image
	 *            
	 * @param lineBreak the line break to use if any in the string
	 * @param maxWidth
	 *            the width of the container that the text might be rendered
	 *            within
	 * @throws IOException
	 * 
	 * @return the height of the text content rendered
	 */
	private float createTextContent(String text, float xLocation,
			float yLocation, float padding, boolean centerX, Font font,
			Color color, String lineBreak, int maxWidth) throws IOException {
		if (text == null) {
			text = "";
		}

		// The text is rasterised at 300 dpi, and image pixels divided by this scale give sizes in
		// points.
		float scale = rendererImageHelper.getScale(TEXT_IMAGE_DPI);
		List<String> lines = new ArrayList<>();
		if (lineBreak != null && text.contains(lineBreak)) {
			// create the contents as multiple lines
			lines.addAll(Arrays.asList(text.split(lineBreak)));
		} else {
			// create the contents as a single line of body text
			lines.add(text);
		}
		BufferedImage textImage = rendererImageHelper.createImageFromText(lines,
				font, color, scale, maxWidth);
		if (centerX) {
			// contract x position by half the text width in points
			xLocation = xLocation - (textImage.getWidth() / scale) / 2;
		}

		// move down by the text image height
		yLocation = yLocation - (textImage.getHeight() / scale) - padding;

		// createFromImage returns a lossless image
		PDImageXObject ximage = LosslessFactory.createFromImage(doc, textImage);

		// add image to the page / its content stream
		contentStream.drawImage(ximage, xLocation, yLocation,
				textImage.getWidth() / scale, textImage.getHeight() / scale);

		// The returned height counts padding on both sides, while the image itself is only shifted
		// down by one padding.
		return (textImage.getHeight() / scale) + (padding * 2);
	}
}
