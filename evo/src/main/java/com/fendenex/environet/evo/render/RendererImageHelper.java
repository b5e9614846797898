/*
 * Produces the bitmaps a report renderer draws: reportlet charts, user-supplied pictures,
 * word-wrapped text and painted JTables. A reportlet's user data is read either as Base64 image
 * data or as a path into FileStore, and it can be returned as a decoded image or as raw bytes.
 * Text and table images are sized in whole multiples of their on-screen size, using a scale such
 * as the one getScale derives from a DPI.
 */
package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.charts.HighchartsClient;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.sanselan.ImageReadException;
import org.springframework.stereotype.Service;

@Service
public class RendererImageHelper {

  private final HighchartsClient highchartsClient;

  public BufferedImage createReportletImage(ReportletDto reportletDto, Integer width, Integer height) throws IOException {
    ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);
    BufferedImage img;

    // USER_IMAGE reportlets use the picture held in the reportlet's user data; every other chart
    // type is fetched from the Highcharts client at the requested size.
    if (chartType.equals(ReportletChartType.USER_IMAGE)) {
      img = createUserImageForReportlet(reportletDto);
    } else {
      img = highchartsClient.getChart(reportletDto, width, height);
    }
    return img;
  }

  BufferedImage createUserImageForReportlet(ReportletDto reportletDto) throws IOException {
    String relativePath = reportletDto.getUserData();
    if (relativePath == null) {
      return null;
    }
    BufferedImage image = null;
    // User data that passes the Base64 check is decoded as image data; anything else is read as a
    // FileStore path, and an unreadable file is logged and gives null.
    if(Base64.isBase64(relativePath)) {
      image = new JpegReader().readImageString(relativePath);
    } else {
      File imageFile = FileStore.retrieveFile(relativePath);
      try {
        image = new JpegReader().readImage(imageFile);
      } catch (ImageReadException e) {
        EvoLogger.warning("Cannot read image to render from " + relativePath, e);
      }
    }
    return image;
  }

  byte[] getUserImageForReportlet(ReportletDto reportletDto) {
    String relativePath = reportletDto.getUserData();
    if (relativePath == null) {
      return null;
    }

    byte[] image = null;

    if(Base64.isBase64(relativePath)) {
      image = DatatypeConverter.parseBase64Binary(relativePath);
    } else {
      image = FileStore.retrieveFileBytes(relativePath);
    }
    return image;
  }

  float getScale(int dpi) {
    final double POINTS_PER_INCH = 72;
    double pointsPerPixel = 1 / POINTS_PER_INCH;
    // Dividing the DPI by 72 points per inch gives pixels per point; for example, 144 dpi gives
    // 2.0.
    return (float) (pointsPerPixel * dpi);
  }

  BufferedImage createImageFromText(List<String> lines, Font font, Color color, float scale, int maxWidth) {
    Canvas canvas = new Canvas();
    FontMetrics metrics = canvas.getFontMetrics(font);
    List<String> wrapedLines = lines.stream().map(line -> wordWrapText(line, maxWidth, metrics))
                                    .collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll);
    // The scale is truncated, so 2.9 draws at 2, and anything below 1 gives a zero-size image,
    // which BufferedImage rejects; an empty list of lines fails the same way through a zero
    // height.
    int roundScale = (int) scale;
    int stringHeight = metrics.getHeight() * wrapedLines.size();
    final int scaledWidth = maxWidth * roundScale;
    final int scaledHeight = stringHeight * roundScale;

    BufferedImage image = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();

    graphics.setFont(font);
    graphics.setColor(color);
    graphics.scale(roundScale, roundScale);
    for(int i = 0; i < wrapedLines.size(); i++) {
      // Lines are drawn in unscaled units, one font height apart; y is the baseline, so adding the
      // ascent keeps the first line inside the image.
      graphics.drawString(wrapedLines.get(i), 0, metrics.getHeight() * i + metrics.getAscent());
    }
    graphics.dispose();
    return image;
  }

  private List<String> wordWrapText(String line, int maxWidth, FontMetrics metrics) {
    List<String> wrappedLines = new ArrayList<>();
    if(line == null) {
      return wrappedLines;
    }
    int currentWidth = metrics.stringWidth(line);
    final String[] words = line.split(" ");
    // A line narrower than maxWidth, or one with no space to break on, is kept whole even when it
    // is too wide.
    if(currentWidth < maxWidth || words.length == 1) {
      wrappedLines.add(line);
      return wrappedLines;
    }
    int spaceWidth = metrics.stringWidth(" ");
    StringBuilder currentLine = new StringBuilder();
    currentWidth = 0;
    for (String word : words) {
      int wordWidth = metrics.stringWidth(word);
      // Greedy wrap: a word that would push the line past maxWidth starts a new line unless the
      // line is still empty, so an overlong word sits alone. Each word's width counts one trailing
      // space. With maxWidth 100, a space width of 5 and three words 40 wide, the first two reach
      // 90, and the third (90+40>100) moves to a second line.
      if(currentWidth + wordWidth > maxWidth && currentLine.length() > 0) {
        wrappedLines.add(currentLine.toString());
        currentWidth = 0;
        currentLine.setLength(0);
      }
      currentWidth += wordWidth + spaceWidth;
      currentLine.append(word).append(" ");
    }
    wrappedLines.add(currentLine.toString());
    return wrappedLines;
  }


  BufferedImage createImageFromJTable(JTable table, float scale) {

    JTableHeader jHeader = table.getTableHeader();
    int roundScale = (int) scale;

    int originalWidth = table.getWidth();
    // The image holds both the header and the body, so its height adds the two; the JTable and its
    // header must already have sizes, or the image is zero-sized.
    int originalHeight = table.getHeight() + jHeader.getHeight();
    final int scaledWidth = originalWidth * roundScale;
    final int scaledHeight = originalHeight * roundScale;
    BufferedImage image = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);

    Graphics2D graphics = image.createGraphics();
    graphics.scale(roundScale, roundScale);

    jHeader.paint(graphics);
    // Shifting down by the header height places the body directly under the header, which was
    // painted at the origin.
    graphics.translate(0, jHeader.getHeight());
    table.paint(graphics);
    graphics.dispose();

    return image;
  }

  public RendererImageHelper(HighchartsClient highchartsClient) {
    this.highchartsClient = highchartsClient;
  }
}
